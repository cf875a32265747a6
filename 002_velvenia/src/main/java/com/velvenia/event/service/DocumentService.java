/*
 * Builds the body of a state-change event from a document id, a state and an optional reason, then
 * publishes it through EventService as a reply to a given event. Both enums are sent by constant
 * name.
 */
package com.velvenia.event.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.json.Json;
import com.velvenia.print.DocumentState;
import com.velvenia.print.DocumentStateReason;

import org.jspecify.annotations.Nullable;

/**
 * Tells the cloud about document states: CHANGE.DOCUMENT.STATE {"documentId", "state", "reason"},
 * sent in response to the event that submitted the document.
 */
@Singleton
public class DocumentService {
    private final EventService eventService;

    @Inject
    DocumentService(EventService eventService) {
        this.eventService = eventService;
    }

    /**
     * Passes a null reason, so the body carries only documentId and state.
     */
    public void publishStateChange(Event referenceEvent, String documentId, DocumentState state) {
        publishStateChangeWithReason(referenceEvent, documentId, state, null);
    }

    /**
     * "reason" is left out when null.
     */
    public void publishStateChangeWithReason(Event referenceEvent, String documentId, DocumentState state,
            @Nullable DocumentStateReason reason) {
        var body = Json.builder()
                .append("documentId", documentId)
                .append("state", state.name())
                .appendIfPresent("reason", reason == null ? null : reason.name())
                .build();
        // referenceEvent becomes the responseTo of the new event, for example the SUBMIT.DOCUMENTS
        // event that carried the document.
        eventService.publish(ProducedEventName.CHANGE_DOCUMENT_STATE, body, referenceEvent);
    }
}
