package com.velvenia.registry;

import com.google.inject.Singleton;
import com.velvenia.print.TimestampedDocumentId;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The document submissions the cloud asked to abort; the printing task looks here.
 */
@Singleton
public class AbortDocumentRegistry {
    private final Set<TimestampedDocumentId> aborted = ConcurrentHashMap.newKeySet();

    public void abort(TimestampedDocumentId documentId) {
        aborted.add(documentId);
    }

    public boolean isDocumentAborted(TimestampedDocumentId documentId) {
        return aborted.contains(documentId);
    }
}
