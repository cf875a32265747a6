/*
 * Windows implementation of OsEnvironment that stores connector values as registry values under
 * the current user's key and places the application directory beneath APPDATA. Architecture comes
 * from the native system-info call, mapped through ProcessorArchitecture to the same names
 * Environment canonicalizes. Restarting launches an external helper executable, if one is found,
 * and then exits the process.
 */
package com.velvenia.environment;

import com.google.common.base.Strings;
import com.google.gson.JsonObject;
import com.velvenia.config.Config;
import com.velvenia.logging.Log;
import com.velvenia.utils.WindowsRegistry;
import com.velvenia.utils.json.JsonKeyValuePair;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

class Windows implements OsEnvironment {
    /**
     * Read once; canProvide rejects a null or empty value, so getApplicationDirectory never sees
     * it unset when this provider is chosen.
     */
    private static final String APPLICATION_DATA_PATH = System.getenv("APPDATA");

    @Override
    public Path getApplicationDirectory() {
        return Path.of(APPLICATION_DATA_PATH, "Velvenia", "VelveniaCloudConnector");
    }

    @Override
    public String getOsArch() {
        WinBase.SYSTEM_INFO systemInfo = new WinBase.SYSTEM_INFO();

        // fall back to "unknown" if the native call fails
        try {
            // GetNativeSystemInfo reports the machine's architecture rather than that of the
            // running JVM, which JVM_ARCH covers separately.
            Kernel32.INSTANCE.GetNativeSystemInfo(systemInfo);
        } catch (RuntimeException e) {
            return "unknown";
        }

        ProcessorArchitecture arch = ProcessorArchitecture.fromWORD(
                systemInfo.processorArchitecture.pi.wProcessorArchitecture
        );

        // Codes with no matching enum constant, for which fromWORD returns null, are reported as
        // "unknown".
        return arch == null ? "unknown" : arch.name;
    }

    @Override
    public JsonObject getExtraOsInfo() {
        return new JsonObject();
    }

    private WindowsRegistry.RegistryKeyValuePath getStoredValueRegistryKey(StoredValue key) {
        // Only the first character is uppercased, so a key name like "connectorId" is stored under
        // the value "ConnectorId".
        String name = StringUtils.capitalize(key.name);

        return new WindowsRegistry.RegistryKeyValuePath(
                WinReg.HKEY_CURRENT_USER,
                "Software\\Velvenia\\VelveniaConnector",
                name);
    }

    @Override
    public Optional<String> getStoredValue(StoredValue key) {
        return WindowsRegistry.readKeyValue(getStoredValueRegistryKey(key));
    }

    @Override
    public boolean canProvide() {
        return SystemUtils.IS_OS_WINDOWS &&
                !Strings.isNullOrEmpty(APPLICATION_DATA_PATH);
    }

    private void writeToStoredValue(StoredValue key, String value) {
        WindowsRegistry.writeKeyValue(getStoredValueRegistryKey(key), value);
    }

    @Override
    public void setConfig(Config config) {
        writeToStoredValue(StoredValue.MACHINE_ID, config.getMachineId());
        writeToStoredValue(StoredValue.CONNECTOR_ID, config.getConnectorId());

        String velveniaEnvironment = config.getVelveniaEnvironment();
        // A null environment is skipped, leaving any previously stored value in place rather than
        // clearing it.
        if (velveniaEnvironment != null) {
            writeToStoredValue(StoredValue.VELVENIA_ENVIRONMENT, velveniaEnvironment);
        }

        writeToStoredValue(StoredValue.API_KEY, config.getApiKey());
        writeToStoredValue(StoredValue.API_KEY_ID, config.getApiKeyId());
    }

    @Override
    public void restartConnector(int exitCode) {
        String path1 = "C:\\Program Files (x86)\\Velvenia\\VelveniaCloudConnector\\restart-connector.exe";
        String path2 = "C:\\Program Files\\Velvenia\\VelveniaCloudConnector\\restart-connector.exe";

        try {
            // The 32-bit Program Files location is tried before the 64-bit one; exec starts the
            // helper without waiting for it.
            if (Files.exists(Path.of(path1))) {
                Runtime.getRuntime().exec(path1);
            } else if (Files.exists(Path.of(path2))) {
                Runtime.getRuntime().exec(path2);
            } else {
                Log.error("missing_resource", JsonKeyValuePair.kv("resource", "restart-connector.exe"));
            }
        } catch (IOException e) {
            Log.error(e, "restart_connector_failed");
        }

        // Runs in every branch, including when the helper is missing or failed to start, so the
        // process always exits.
        System.exit(exitCode);
    }

    enum ProcessorArchitecture {
        PROCESSOR_ARCHITECTURE_AMD64(9, "x86-64"),
        PROCESSOR_ARCHITECTURE_ARM(5, "arm"),
        PROCESSOR_ARCHITECTURE_ARM64(12, "arm64"),
        PROCESSOR_ARCHITECTURE_IA64(6, "ia64"),
        PROCESSOR_ARCHITECTURE_INTEL(0, "x86"),
        PROCESSOR_ARCHITECTURE_UNKNOWN(65535, "unknown");

        public final int value;
        public final String name;

        ProcessorArchitecture(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Linear scan over the constants; returns null instead of PROCESSOR_ARCHITECTURE_UNKNOWN
         * when no code matches.
         */
        public static ProcessorArchitecture fromWORD(WinDef.WORD word) {
            int value = word.intValue();

            for (ProcessorArchitecture arch : ProcessorArchitecture.values()) {
                if (arch.value == value) return arch;
            }

            return null;
        }
    }
}
