/*
 * Reads the API key once, when Guice creates this singleton, and fails fast with a
 * RuntimeException if the environment holds none.
 */
package com.velvenia.authentication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;

@Singleton
public class ApiKey {
    private final String apiKey;

    @Inject
    public ApiKey() {
        this.apiKey = Environment.API_KEY.orElseThrow(() -> new RuntimeException("No api key found in either permanent storage. Shutting down."));
    }

    public String getApiKey() {
        return apiKey;
    }
}
