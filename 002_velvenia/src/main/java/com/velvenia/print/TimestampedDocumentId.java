package com.velvenia.print;

import java.time.Instant;

/**
 * One submission of a document: the same document submitted again has another timestamp.
 */
public record TimestampedDocumentId(String documentId, Instant timestamp) {
    public static TimestampedDocumentId of(String documentId, Instant timestamp) {
        return new TimestampedDocumentId(documentId, timestamp);
    }
}
