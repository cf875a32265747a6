/*
 * Builds the cloud service endpoints from a base host, optionally prefixed by an environment name,
 * with some endpoints overridable by environment variables.
 */
package com.velvenia.environment;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class Uris {
    private final @Nullable String environment;

    public Uris(@Nullable String environment) {
        this.environment = environment;
    }

    private String getBaseUri() {
        String prefix = Optional.ofNullable(environment).map(env -> env + ".").orElse("");

        return prefix + "cloudprint.example";
    }

    private static URI toUri(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            // A malformed base or override value fails with an unchecked exception instead of a
            // checked one.
            throw new RuntimeException(e);
        }
    }

    private Optional<URI> getEnvUri(String key) {
        // An unset variable yields empty; a set one is parsed as-is, with no fallback if it is
        // malformed.
        return Optional.ofNullable(System.getenv(key))
                .map(Uris::toUri);
    }

    public URI getWebsocketUri() {
        return getEnvUri("WEBSOCKET_URL")
                .orElse(toUri("https://connector-ws." + getBaseUri()));
    }

    public URI getAuthUri() {
        return toUri("https://rest." + getBaseUri() + "/auth/v2/oauth/token");
    }

    public URI getConnectorUri(String connectorId) {
        // The connector id is inserted into the path verbatim, without encoding.
        return toUri("https://rest." + getBaseUri() + "/rest/v5/connectors/%s".formatted(connectorId));
    }

    public URI getApiCreationUri() {
        return toUri("https://rest." + getBaseUri() + "/auth/v2/api-keys");
    }

    public URI getFilesUri() {
        return getEnvUri("FILES_URL")
                .orElse(toUri("https://files." + getBaseUri()));
    }

    public URI getPreprocessUri() {
        return getEnvUri("PREPROCESS_URL")
                .orElse(toUri("https://preprocessing." + getBaseUri() + "/preprocess"));
    }

    public URI getPreviewUri() {
        return toUri("https://previews." + getBaseUri() + "/previews");
    }
}
