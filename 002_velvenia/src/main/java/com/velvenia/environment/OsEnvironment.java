/*
 * Contract for the per-OS operations Environment delegates to: locating directories, detecting
 * architecture, reading and writing stored connector values, and exiting for restart.
 */
package com.velvenia.environment;

import com.google.gson.JsonObject;
import com.velvenia.config.Config;

import java.nio.file.Path;
import java.util.Optional;

public interface OsEnvironment {
    Path getApplicationDirectory();
    String getOsArch();

    JsonObject getExtraOsInfo();

    Optional<String> getStoredValue(StoredValue key);
    boolean canProvide();
    void setConfig(Config config);
    void restartConnector(int exitCode);
}
