package com.velvenia.authentication;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.http.client.HttpResponseException;

/**
 * Turns a failed token request into an unchecked exception that names the grant type, and the
 * server's status where it answered.
 */
class AuthenticationExceptionWrapper {
    private AuthenticationExceptionWrapper() {}

    static RuntimeException getWrappedException(IOException e, String grantType) {
        if (e instanceof HttpResponseException response) {
            return new IllegalStateException("The server refused the %s grant (status %d: %s)"
                    .formatted(grantType, response.getStatusCode(), response.getReasonPhrase()), e);
        }
        return new UncheckedIOException("The %s grant could not be requested: %s".formatted(grantType, e.getMessage()), e);
    }
}
