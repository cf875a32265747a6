/*
 * Exchanges the stored API key for a bearer token by wrapping it in an API-key claim and posting
 * it through AuthenticationUtils; every call makes a new request.
 */
package com.velvenia.authentication;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ApiKeyTokenProvider {
    private String apiKey;

    @Inject
    public ApiKeyTokenProvider(final ApiKey apiKey) {
        this.apiKey = apiKey.getApiKey();
    }

    public BearerToken getBearerToken() {
      return AuthenticationUtils.requestBearerToken(buildTokenClaim(apiKey));
    }

    private TokenClaim buildTokenClaim(final String apiKey) {
        return new ApiKeyBearerTokenClaim(apiKey);
    }
}
