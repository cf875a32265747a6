/*
 * Handles an abort request by reading its document id and submission timestamp, logging them, and
 * recording the pair in the abort registry. The handler never talks to a printer itself; acting on
 * the abort is left to whatever reads that registry.
 */
package com.velvenia.event.handler;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.EventHandler;
import com.velvenia.logging.Log;
import com.velvenia.print.TimestampedDocumentId;
import com.velvenia.registry.AbortDocumentRegistry;

import java.time.Instant;

/**
 * ABORT.DOCUMENT {"documentId", "timestamp"}: marks that submission aborted; its printing task
 * cancels the job and publishes ABORTED.
 */
@Singleton
public class AbortDocumentHandler implements EventHandler {
    private final AbortDocumentRegistry abortDocumentRegistry;

    @Inject
    AbortDocumentHandler(AbortDocumentRegistry abortDocumentRegistry) {
        this.abortDocumentRegistry = abortDocumentRegistry;
    }

    @Override
    public ConsumedEventName getEventName() {
        return ConsumedEventName.ABORT_DOCUMENT;
    }

    @Override
    public void handle(Event event) {
        // Both values come from the event body under these exact keys; the timestamp is parsed as
        // an Instant.
        String documentId = event.get("documentId", String.class);
        Instant timestamp = event.get("timestamp", Instant.class);
        Log.info("document_abort_requested", kv("documentId", documentId), kv("timestamp", timestamp.toString()));
        // The key pairs the id with the timestamp, so an abort names one submission of a document
        // rather than every submission that shares its id.
        abortDocumentRegistry.abort(TimestampedDocumentId.of(documentId, timestamp));
    }
}
