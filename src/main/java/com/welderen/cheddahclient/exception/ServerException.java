/*
 * A checked exception whose message MainActivity.handle shows to the user as a toast.
 */
package com.welderen.cheddahclient.exception;

/**
 * A call to the server failed: an error answer, an unreachable server or an unreadable reply.
 * The message is the server's own where it gave one.
 */
public class ServerException extends Exception {

	public ServerException(String message) {
		super(message);
	}
}
