/*
 * Carries a background call's outcome to the main thread: each constructor fills one case, and
 * isError tells which one was used.
 */
package com.welderen.cheddahclient;

import com.welderen.cheddahclient.exception.ServerException;

/**
 * Result of a background call: either its data or the ServerException that it failed with.
 */
public class Response<T> {

    private T data;
    private ServerException exception;

    public Response(T data) {
        this.data = data;
    }

    public Response(ServerException exception) {
        this.exception = exception;
    }

    public boolean isError() {
        // A Response made with the data constructor is never an error, even when its data is null.
        return exception != null;
    }

    public T getData() {
        return data;
    }

    public ServerException getException() {
        return exception;
    }
}
