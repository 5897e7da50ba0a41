/*
 * Holds the keys under which restaurant and discount details travel between screens as Intent
 * extras; sender and receiver must use the same constant.
 */
package com.welderen.cheddahclient.util;

/**
 * Intent Constants
 * 
 */
public class Constant {

	public static final String RESTAURANT_ID = "com.welderen.cheddahclient.restaurant_id";

	public static final String CODE = "com.welderen.cheddahclient.code";
	public static final String DISCOUNT_NAME = "com.welderen.cheddahclient.discount_name";
	public static final String DISCOUNT_CREDIT = "com.welderen,cheddahclient.discount_credit";
	public static final String DISCOUNT_DESCRIPTION = "com.welderen.cheddahclient.discount_description";
	public static final String DISCOUNT_EXPIRATION = "com.welderen.cheddahclient.discount_expiration";
	public static final String DISCOUNT_IMAGE = "com.welderen.cheddahclient.discount_image";

}
