/*
 * Splits a SUBMIT.DOCUMENTS event into its documents and handles each one on its own. For each
 * document it reads the record, the required timestamp, the optional user id and the optional
 * settings, then looks up the device by id. A known device gets a task that runs
 * submitDocumentParts. An unknown device gets an error state published against this event. The
 * incoming event is passed both to every task and to the error path.
 */
package com.velvenia.event.handler;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.TaskRunnerService;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.EventHandler;
import com.velvenia.event.service.DocumentService;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;
import com.velvenia.print.Document;
import com.velvenia.print.DocumentSettings;
import com.velvenia.print.DocumentState;
import com.velvenia.print.DocumentStateReason;
import com.velvenia.print.submission.SubmitService;

import java.time.Instant;
import java.util.UUID;

/**
 * SUBMIT.DOCUMENTS {"documents": [...]}: each document is printed by a task of its own on the
 * physical device of its device id. A document for an unknown device ends in ERROR at once.
 */
@Singleton
public class SubmitDocumentsHandler implements EventHandler {
    private final DeviceRegistry deviceRegistry;
    private final SubmitService submitService;
    private final TaskRunnerService taskRunnerService;
    private final DocumentService documentService;

    @Inject
    SubmitDocumentsHandler(DeviceRegistry deviceRegistry, SubmitService submitService,
            TaskRunnerService taskRunnerService, DocumentService documentService) {
        this.deviceRegistry = deviceRegistry;
        this.submitService = submitService;
        this.taskRunnerService = taskRunnerService;
        this.documentService = documentService;
    }

    @Override
    public ConsumedEventName getEventName() {
        return ConsumedEventName.SUBMIT_DOCUMENTS;
    }

    @Override
    public void handle(Event event) {
        for (JsonElement element : event.get("documents", JsonArray.class)) {
            JsonObject json = element.getAsJsonObject();
            Document document = Document.fromJson(json);
            // Json.get throws when the timestamp is missing or null, which ends the loop:
            // documents before this one are already dispatched, and those after it are not
            // handled.
            Instant timestamp = Json.get(json, "timestamp", Instant.class);
            // An absent or JSON-null user id becomes null and is passed to the task unchanged.
            String envisionwareUserId = Json.getOptional(json, "envisionwareUserId", String.class).orElse(null);
            // When present, the whole settings object is wrapped as is; otherwise settings stays
            // null.
            DocumentSettings settings = Json.getOptional(json, "settings", JsonObject.class)
                    .map(DocumentSettings::new)
                    .orElse(null);
            var device = deviceRegistry.getDevices().getDeviceById(document.deviceId());
            // An unknown device stops only its own document: ERROR with DOCUMENT_UNPRINTABLE is
            // published as a reply to this event, and the loop moves on to the next document.
            if (device.isEmpty()) {
                Log.error("document_device_not_found",
                        kv("documentId", document.documentId()),
                        kv("deviceId", document.deviceId().id()));
                documentService.publishStateChangeWithReason(event, document.documentId(), DocumentState.ERROR,
                        DocumentStateReason.DOCUMENT_UNPRINTABLE);
                continue;
            }
            // A fresh id for each document links the document_received log line to the task the
            // runner starts.
            UUID taskId = UUID.randomUUID();
            Log.info("document_received", kv("documentId", document.documentId()), kv("taskId", taskId.toString()));
            // The lambda captures the device found above, so the task prints on the device that
            // was registered when the event was handled.
            taskRunnerService.runTask(taskId, () -> submitService.submitDocumentParts(
                    event, timestamp, taskId, device.get(), document, envisionwareUserId, settings));
        }
    }
}
