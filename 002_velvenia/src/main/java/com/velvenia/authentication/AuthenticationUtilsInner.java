/*
 * Turns a token claim into a bearer token. The claim's grant type and its JSON fields are merged
 * into one body, which is posted as JSON to the configured auth URI, and the JSON reply is parsed
 * into a BearerToken. An IOException is logged with the grant type and rethrown in wrapped form,
 * so callers get either a token or an exception.
 */
package com.velvenia.authentication;

import com.google.gson.JsonObject;
import com.velvenia.environment.Uris;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;
import com.velvenia.utils.json.JsonUtils;

import java.io.IOException;

import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;

public class AuthenticationUtilsInner {

    /**
     * This executor is shared by all instances, and its retry handler retries a failed request up
     * to three times, even when the request was already sent.
     */
    private static final Executor HTTP_EXECUTOR = Executor.newInstance(HttpClients.custom()
            .setRetryHandler(new DefaultHttpRequestRetryHandler(3, true))
            .build());

    private final Uris uris;

    public AuthenticationUtilsInner(final Uris uris) {
        this.uris = uris;
    }

    public BearerToken requestBearerToken(final TokenClaim claim) {
        final JsonObject requestBody = buildRequestBody(claim);

        try {
            final JsonObject responseBody = sendRequest(requestBody);

            return BearerToken.fromJson(responseBody);
        } catch (IOException e) {
            Log.debug("Grant type for failed authentication: %s", claim.getGrantType());
            throw AuthenticationExceptionWrapper.getWrappedException(e, claim.getGrantType());
        }
    }

    private JsonObject buildRequestBody(final TokenClaim claim) {
        return Json.builder()
                .append("grant_type", claim.getGrantType())
                .addAll(claim.toJson())
                .build();
    }

    private JsonObject sendRequest(final JsonObject body) throws IOException {
        final Request request = Request.Post(uris.getAuthUri())
                .bodyString(body.toString(), ContentType.APPLICATION_JSON);

        // returnContent throws for any status of 300 or above, and that error ends up in the
        // IOException branch.
        final Content content = HTTP_EXECUTOR.execute(request).returnContent();

        return JsonUtils.toGson(content.asString());
    }
}
