/*
 * Sends events to the cloud through SocketService, either fire-and-forget or as a request whose
 * reply is matched on the request's id. publishForResponse returns a cold Single: nothing is sent
 * until it is subscribed, and each subscription sends the same event again under the same id.
 */
package com.velvenia.event.service;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.exception.UnexpectedResponseException;
import com.velvenia.event.socket.SocketService;

import io.reactivex.rxjava3.core.Single;

import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

@Singleton
public class EventService {
    /**
     * Covers the whole exchange from subscription on. A reply arriving more than 30 seconds later
     * fails the Single with a TimeoutException.
     */
    private static final long RESPONSE_TIMEOUT_SECONDS = 30;

    /**
     * Field-injected, so the field stays null until Guice has injected this instance.
     */
    @Inject
    private SocketService socketService;

    public void publish(ProducedEventName name, JsonObject body, @Nullable Event responseTo) {
        socketService.send(Event.create(name, body, responseTo));
    }

    /**
     * Sends the event and waits for the event that answers it; an answer of another name fails
     * with UnexpectedResponseException.
     */
    public Single<Event> publishForResponse(ProducedEventName name, ConsumedEventName expected, JsonObject body) {
        // Built once, outside the Single, so the id used to filter replies is fixed before any
        // subscription.
        Event event = Event.create(name, body, null);
        return Single.<Event>create(emitter -> {
                    // Listen before sending, so that no answer is missed.
                    emitter.setDisposable(socketService.events()
                            .filter(response -> event.getId().equals(response.getResponseTo()))
                            .firstOrError()
                            .subscribe(emitter::onSuccess, emitter::tryOnError));
                    socketService.send(event);
                })
                .timeout(RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .map(response -> {
                    // Only the first reply carrying this id is examined; a wrong name fails at
                    // once rather than waiting for another reply.
                    if (!response.getName().equals(expected.eventName())) {
                        throw new UnexpectedResponseException(expected.eventName(), response);
                    }
                    return response;
                });
    }
}
