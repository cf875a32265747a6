/*
 * Maps handlers by event name. Once run, it subscribes to the socket's events, keeps those without
 * a responseTo and hands each to the handler for its name. Unknown names are logged as warnings,
 * and a handler's exception is logged and caught, so it does not end the RxJava subscription.
 */
package com.velvenia.event;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.socket.SocketService;
import com.velvenia.logging.Log;
import com.velvenia.service.Service;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

/**
 * Passes each event that the cloud sends of its own accord (not an answer) to its handler.
 */
@Singleton
public class EventHandlerService implements Service {
    private final SocketService socketService;
    private final Map<String, EventHandler> handlers;
    private Disposable subscription;

    @Inject
    EventHandlerService(SocketService socketService, Set<EventHandler> handlers) {
        this.socketService = socketService;
        // Collectors.toMap throws IllegalStateException when two handlers give the same event
        // name, so creating the service fails.
        this.handlers = handlers.stream()
                .collect(Collectors.toMap(handler -> handler.getEventName().eventName(), Function.identity()));
    }

    @Override
    public void run() {
        subscription = socketService.events()
                .filter(event -> event.getResponseTo() == null)
                .subscribe(this::dispatch);
    }

    private void dispatch(Event event) {
        EventHandler handler = handlers.get(event.getName());
        if (handler == null) {
            Log.warn("unhandled_event", kv("name", event.getName()));
            return;
        }
        try {
            handler.handle(event);
        } catch (Exception e) {
            Log.error(e, "event_handling_failed", kv("name", event.getName()), kv("id", event.getId()));
        }
    }

    @Override
    public void stop() {
        // The subscription is null before run, so stop before run does nothing.
        if (subscription != null) subscription.dispose();
    }
}
