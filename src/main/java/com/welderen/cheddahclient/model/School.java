package com.welderen.cheddahclient.model;

/**
 * A school that an account may belong to.
 */
public class School {
}
