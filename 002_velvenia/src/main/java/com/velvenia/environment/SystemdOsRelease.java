/*
 * Parses the os-release file into a map that keeps the file's key order.
 */
package com.velvenia.environment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the KEY=value lines of /etc/os-release.
 */
class SystemdOsRelease {
    private SystemdOsRelease() {}

    static Map<String, String> getOsReleaseInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(Path.of("/etc/os-release"))) {
                int separator = line.indexOf('=');
                // Lines without '=', lines starting with '=' and lines starting with '#' are
                // skipped, and a repeated key overwrites the earlier value.
                if (separator > 0 && !line.startsWith("#")) {
                    // A leading and a trailing double quote are each removed, so ID="abc" gives
                    // abc.
                    info.put(line.substring(0, separator), line.substring(separator + 1).replaceAll("^\"|\"$", ""));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return info;
    }
}
