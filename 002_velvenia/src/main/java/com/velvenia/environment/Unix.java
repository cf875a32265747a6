/*
 * Unix implementation of OsEnvironment that keeps connector values in a JSON file under
 * /var/opt/lib and reports an application directory under /etc/opt. The file is parsed once into
 * CONFIG when the class loads; setConfig rewrites the file without refreshing CONFIG, so
 * getStoredValue sees new values only after the class loads again. Architecture and glibc version
 * come from running uname and getconf.
 */
package com.velvenia.environment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;
import com.velvenia.config.Config;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;
import com.velvenia.utils.ProcessUtils;
import com.velvenia.utils.json.JsonUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.lang3.SystemUtils;

class Unix implements OsEnvironment {
    private static final String VELVENIA_SUBDIRS = "velvenia/velvenia-cloud-connector";
    private static final Path APPLICATION_DIR = Path.of(getBaseConfigDir(), VELVENIA_SUBDIRS);
    private static final Path CONFIG_DIR = Path.of(getVarBaseDir(), VELVENIA_SUBDIRS);
    private static final Path CONFIG_FILE = Path.of(CONFIG_DIR.toString(), "config.json");
    /**
     * Stays null when the file is absent or cannot be read or parsed, and then every stored value
     * is reported empty.
     */
    private static final JsonObject CONFIG;

    static {
        JsonObject config = null;

        try {
            // Any exception, including a missing file, is swallowed so class loading does not fail
            // here.
            config = JsonUtils.fromJsonString(Files.readString(CONFIG_FILE));
        } catch (Exception ignored) {
        }

        CONFIG = config;
    }

    /**
     * Base directory of the application directory
     */
    private static String getBaseConfigDir() {
        return "/etc/opt/";
    }

    /**
     * Base directory of the writable config file
     */
    private static String getVarBaseDir() {
        return "/var/opt/lib/";
    }

    @Override
    public Path getApplicationDirectory() {
        return APPLICATION_DIR;
    }

    @Override
    public String getOsArch() {
        try {
            // A RuntimeException from running the command yields "unknown", which getCanonicalArch
            // passes through unchanged.
            return ProcessUtils.runAndGetOutput("uname", "-m").trim();
        } catch (RuntimeException e) {
            return "unknown";
        }
    }

    private String getGlibcVersion() {
        // Example: output "glibc 2.31" becomes "2.31" after removing the prefix and trimming.
        return ProcessUtils.runAndGetOutput("getconf", "GNU_LIBC_VERSION")
                .replace("glibc", "")
                .trim();
    }

    @Override
    public JsonObject getExtraOsInfo() {
        final JsonObject info = new JsonObject();

        // Each probe is guarded separately, so one failure only drops its own entry; osRelease is
        // omitted on error while softwareVersions is always added, possibly empty.
        try {
            info.add("osRelease", Json.fromObject(SystemdOsRelease.getOsReleaseInfo()));
        } catch (Exception ex) {
            Log.error(ex, "Couldn't read/parse /etc/os-release");
        }

        final JsonObject softwareVersions = new JsonObject();
        try {
            softwareVersions.addProperty("glibc", getGlibcVersion());
        } catch (Exception ex) {
            Log.error(ex, "Couldn't get glibc version");
        }
        info.add("softwareVersions", softwareVersions);

        return info;
    }

    @Override
    public Optional<String> getStoredValue(StoredValue key) {
        if (CONFIG == null) {
            return Optional.empty();
        }

        // A key absent from the JSON object yields an empty Optional; present values are read as
        // strings.
        return Optional.ofNullable(CONFIG.get(key.name)).map(JsonElement::getAsString);
    }

    @Override
    public boolean canProvide() {
        return SystemUtils.IS_OS_UNIX;
    }

    @Override
    public void setConfig(Config config) {
        JsonObject json = Json.builder()
                .append(StoredValue.MACHINE_ID.name, config.getMachineId())
                .append(StoredValue.CONNECTOR_ID.name, config.getConnectorId())
                .append(StoredValue.API_KEY_ID.name, config.getApiKeyId())
                .append(StoredValue.API_KEY.name, config.getApiKey())
                .appendIfPresent(StoredValue.VELVENIA_ENVIRONMENT.name, config.getVelveniaEnvironment())
                .build();

        writeConfig(json);
    }

    private void writeConfig(JsonObject config) {
        try {
            // Creates the directory chain first because newBufferedWriter does not create missing
            // parents; the writer then creates or truncates the file.
            Files.createDirectories(CONFIG_FILE.getParent());

            try (BufferedWriter writer = Files.newBufferedWriter(CONFIG_FILE);
                 JsonWriter jsonWriter = new JsonWriter(writer)) {

                jsonWriter.setIndent("  ");
                Streams.write(config, jsonWriter);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void restartConnector(int exitCode) {
        // Only exits the JVM; unlike the Windows provider, no restart helper is launched here.
        System.exit(exitCode);
    }
}
