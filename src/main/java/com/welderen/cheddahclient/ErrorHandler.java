package com.welderen.cheddahclient;

import android.widget.TextView;

import com.welderen.cheddahclient.exception.ServerException;

/**
 * What every fragment requires of its activity.
 */
public interface ErrorHandler {

    /**
     * Shows a server error to the user.
     */
    void handle(ServerException exception);

    /**
     * Shows on the view how many credits of the account are ready.
     */
    void setCount(TextView count);
}
