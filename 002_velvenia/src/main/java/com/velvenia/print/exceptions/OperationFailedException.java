package com.velvenia.print.exceptions;

/**
 * The printer was reached but refused the operation, e.g. an IPP error status. Unchecked, so it
 * passes through Flowable streams unwrapped.
 */
public class OperationFailedException extends RuntimeException {
    public OperationFailedException(String message) {
        super(message);
    }
}
