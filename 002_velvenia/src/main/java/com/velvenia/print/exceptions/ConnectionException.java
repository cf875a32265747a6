package com.velvenia.print.exceptions;

/**
 * The printer could not be reached. Unchecked, so it passes through Flowable streams unwrapped.
 */
public class ConnectionException extends RuntimeException {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionException(String message) {
        super(message);
    }
}
