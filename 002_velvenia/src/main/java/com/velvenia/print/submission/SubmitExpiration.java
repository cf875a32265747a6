package com.velvenia.print.submission;

import com.google.inject.Singleton;
import com.velvenia.print.Document;

import java.time.Duration;
import java.time.Instant;

/**
 * How long a document may take to reach its printer.
 */
@Singleton
public class SubmitExpiration {
    static final Duration DEFAULT_EXPIRATION = Duration.ofHours(1);

    /**
     * The document's own expiry, or one hour from now when it has none.
     */
    public Instant getExpiration(Document document, Instant now) {
        return document.expiresAt() != null ? document.expiresAt() : now.plus(DEFAULT_EXPIRATION);
    }
}
