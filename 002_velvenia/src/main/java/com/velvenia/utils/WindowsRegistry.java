/*
 * Reads and writes string values in the Windows registry through JNA's Advapi32Util.
 */
package com.velvenia.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Optional;

public class WindowsRegistry {
    private WindowsRegistry() {}

    public record RegistryKeyValuePath(WinReg.HKEY root, String key, String name) {}

    public static Optional<String> readKeyValue(RegistryKeyValuePath path) {
        // Checking for the value first turns a missing value into an empty Optional instead of an
        // exception.
        if (!Advapi32Util.registryValueExists(path.root(), path.key(), path.name())) {
            return Optional.empty();
        }
        return Optional.of(Advapi32Util.registryGetStringValue(path.root(), path.key(), path.name()));
    }

    public static void writeKeyValue(RegistryKeyValuePath path, String value) {
        // The key path is created first so the value has a key to be written into; a key that
        // already exists is opened as it is.
        Advapi32Util.registryCreateKey(path.root(), path.key());
        Advapi32Util.registrySetStringValue(path.root(), path.key(), path.name(), value);
    }
}
