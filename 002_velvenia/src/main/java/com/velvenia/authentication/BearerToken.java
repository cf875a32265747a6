/*
 * Holds the tokens parsed from an authentication reply. fromJson reads access_token, refresh_token
 * and expires_in, and reads extra_data as an optional string map. The lifetime in seconds becomes
 * an absolute expiry based on server time.
 */
package com.velvenia.authentication;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonObject;
import com.velvenia.event.ServerTime;
import com.velvenia.json.Json;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

public class BearerToken {
    public final AccessToken accessToken;
    public final RefreshToken refreshToken;
    public final Instant expiration;
    public final Map<String, String> extraData;

    private BearerToken(
            final String accessToken,
            final String refreshToken,
            final Duration ttl,
            final Map<String, String> extraData
    ) {
        this.accessToken = new AccessToken(accessToken);
        this.refreshToken = new RefreshToken(refreshToken);
        // The expiry is fixed at construction, so expires_in 3600 gives server time now plus one
        // hour; network delay before parsing is not subtracted.
        this.expiration = ServerTime.now().plus(ttl);
        this.extraData = extraData;
    }

    public static BearerToken fromJson(final JsonObject bearerToken) {
        final String accessToken = Json.get(bearerToken, "access_token", String.class);
        final String refreshToken = Json.get(bearerToken, "refresh_token", String.class);
        final Duration ttl = Duration.ofSeconds(Json.get(bearerToken, "expires_in", Long.class));
        final Optional<Map<String, String>> extraData = Json.getOptional(
                bearerToken,
                "extra_data",
                new TypeToken<Map<String, String>>() {
                }.getType()
        );
        // A missing extra_data becomes an immutable empty map, not null.
        return new BearerToken(accessToken, refreshToken, ttl, extraData.orElse(Map.of()));
    }
}
