package com.velvenia.event;

/**
 * Handles the consumed events of one name; EventHandlerService dispatches to it.
 */
public interface EventHandler {
    ConsumedEventName getEventName();

    void handle(Event event);
}
