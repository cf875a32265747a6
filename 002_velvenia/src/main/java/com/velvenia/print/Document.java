package com.velvenia.print;

import com.google.gson.JsonObject;
import com.velvenia.device.DeviceId;
import com.velvenia.json.Json;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * One document of a SUBMIT.DOCUMENTS event: which file to print on which device, and how.
 */
public record Document(
        String documentId,
        DeviceId deviceId,
        String fileId,
        PaperFormat paperFormat,
        Color color,
        Duplex duplex,
        int copies,
        @Nullable Instant expiresAt) {

    /**
     * Reads one element of the event's "documents" array; members it does not name are ignored.
     */
    public static Document fromJson(JsonObject json) {
        return Json.GSON.fromJson(json, Document.class);
    }
}
