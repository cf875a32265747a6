package com.velvenia.environment;

/**
 * The persisted connector settings; name is the key they are stored under.
 */
public enum StoredValue {
    MACHINE_ID("machineId"),
    CONNECTOR_ID("connectorId"),
    API_KEY_ID("apiKeyId"),
    API_KEY("apiKey"),
    VELVENIA_ENVIRONMENT("velveniaEnvironment");

    public final String name;

    StoredValue(String name) {
        this.name = name;
    }
}
