/*
 * Opens one OkHttp websocket to Environment.WEBSOCKET_URI with a bearer token. Each incoming text
 * frame is parsed into an Event and pushed onto a shared subject, and outgoing events are written
 * to the same socket. run() blocks until the socket opens or fails, for at most 30 seconds. send()
 * needs connect to have assigned the socket first. Subscribers see only events that arrive after
 * they subscribe, because a PublishSubject replays nothing.
 */
package com.velvenia.event.socket;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.authentication.ApiKeyTokenProvider;
import com.velvenia.environment.Environment;
import com.velvenia.event.Event;
import com.velvenia.logging.Log;
import com.velvenia.service.Service;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

/**
 * The websocket to the cloud: every text frame is one event. Received events are passed on to
 * the subscribers of events(); a socket that closes is logged and stays closed.
 */
@Singleton
public class SocketService implements Service {
    private static final long CONNECT_TIMEOUT_SECONDS = 30;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Serialized, so onNext calls from OkHttp's listener thread and from any other thread never
     * overlap.
     */
    private final Subject<Event> events = PublishSubject.<Event>create().toSerialized();
    private final ApiKeyTokenProvider tokenProvider;
    /**
     * Volatile: written by connect on the thread calling run(), and read by send() and stop() on
     * whatever thread calls them.
     */
    private volatile WebSocket webSocket;

    @Inject
    public SocketService(ApiKeyTokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    @Override
    public void run() {
        try {
            // The timed get turns a socket that neither opens nor fails within 30 seconds into a
            // TimeoutException, which is wrapped below like any other failure.
            connect().get(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException("Could not open the socket to " + Environment.WEBSOCKET_URI, e);
        }
    }

    private CompletableFuture<Void> connect() {
        CompletableFuture<Void> opened = new CompletableFuture<>();
        Request request = new Request.Builder()
                .url(Environment.WEBSOCKET_URI.toString())
                .header("Authorization", "Bearer " + tokenProvider.getBearerToken().accessToken.value())
                .build();
        // newWebSocket returns at once; the handshake runs asynchronously and completes opened
        // from the listener.
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                Log.info("socket_connected", kv("uri", Environment.WEBSOCKET_URI));
                opened.complete(null);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    // A frame that fails to parse is logged and dropped rather than passed to
                    // onError, which would end the subject for every subscriber.
                    events.onNext(Event.fromJson(text));
                } catch (Exception e) {
                    Log.error(e, "malformed_event", kv("event", text));
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the peer's close frame with the same code and reason, which completes
                // the close handshake.
                socket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                Log.info("socket_closed", kv("code", code), kv("reason", reason));
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                Log.error(t, "socket_failure");
                // Before the socket opens this fails run(). After that, opened is already
                // complete, so the call has no effect and the failure is only logged.
                opened.completeExceptionally(t);
            }
        });
        return opened;
    }

    public Observable<Event> events() {
        return events;
    }

    public void send(Event event) {
        // OkHttp's send returns false when the socket is closing, closed or failed, or when its
        // outgoing queue is full; that false becomes an exception for the caller.
        if (!webSocket.send(event.toJson())) {
            throw new IllegalStateException("The socket is closed; could not send " + event.getName());
        }
    }

    @Override
    public void stop() {
        // 1000 is the normal-closure code. webSocket is null only when connect never reached
        // newWebSocket.
        if (webSocket != null) webSocket.close(1000, "connector stopping");
        // After this the client's dispatcher accepts no new calls, so the service cannot be run
        // again.
        client.dispatcher().executorService().shutdown();
    }
}
