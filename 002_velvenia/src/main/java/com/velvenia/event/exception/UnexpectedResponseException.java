package com.velvenia.event.exception;

import com.velvenia.event.Event;

/**
 * An event was answered by another event than the one expected.
 */
public class UnexpectedResponseException extends RuntimeException {
    private final Event responseEvent;

    public UnexpectedResponseException(String expected, Event responseEvent) {
        super("Expected %s, got %s: %s".formatted(expected, responseEvent.getName(), responseEvent.getBody()));
        this.responseEvent = responseEvent;
    }

    public Event getResponseEvent() {
        return responseEvent;
    }
}
