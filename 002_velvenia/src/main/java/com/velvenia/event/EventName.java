/*
 * Supplies the name an event kind carries on the socket, which replies are compared against.
 */
package com.velvenia.event;

public interface EventName {
    String eventName();
}
