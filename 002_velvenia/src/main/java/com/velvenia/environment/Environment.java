/*
 * Collects process-wide facts about the running connector once, at class initialization: build
 * version, OS and JVM details, service endpoints, host name and IPv4 address, and identifiers read
 * from the OS-specific store. The platform-specific work goes to the OsEnvironment chosen by
 * OsEnvironmentState, which supplies stored values, directories, architecture and extra OS
 * details. Every field is a static final computed in declaration order, so a failure such as a
 * missing version resource surfaces as a class initialization error on first use.
 */
package com.velvenia.environment;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.velvenia.logging.Log;
import com.velvenia.utils.ReflectionUtils;
import com.sun.jna.Platform;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

public class Environment {
    public static final String VERSION = getVersion();
    public static final String PROFILE_NAME = "velvenia-cloud-connector";
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_VERSION = System.getProperty("os.version");
    public static final String JVM_ARCH = Platform.ARCH;
    /**
     * Must be declared before URIS and the other fields that call it: static initializers run top
     * to bottom, so a later declaration would still be null here.
     */
    private static final OsEnvironment env = OsEnvironmentState.PROVIDER;
    /**
     * A missing stored environment passes null, which makes Uris use the bare base host.
     */
    public static final Uris URIS = new Uris(env.getStoredValue(StoredValue.VELVENIA_ENVIRONMENT).orElse(null));
    public static final URI WEBSOCKET_URI = URIS.getWebsocketUri();
    public static final URI FILES_URI = URIS.getFilesUri();
    public static final URI PREPROCESS_URI = URIS.getPreprocessUri();
    public static final URI PREVIEW_URI = URIS.getPreviewUri();
    public static final Path APPLICATION_DIRECTORY = env.getApplicationDirectory();
    /**
     * Raw architecture strings from the provider are normalized, so a Unix "x86_64" and a Windows
     * "x86-64" both end up as "x86-64".
     */
    public static final String OS_ARCH = getCanonicalArch(env.getOsArch());
    public static final JsonObject OS_EXTRA_INFO = env.getExtraOsInfo();
    public static final String SERVER_NAME;
    public static final String SERVER_ADDRESS;
    public static final Optional<String> CONNECTOR_ID;
    public static final Optional<String> API_KEY;
    public static final Optional<String> API_KEY_ID;
    public static final Optional<String> MACHINE_ID;

    static {
        String serverName = null;

        try {
            // A failed host-name lookup leaves SERVER_NAME null rather than failing class
            // initialization.
            serverName = Inet4Address.getLocalHost().getHostName();
        } catch (UnknownHostException ignored) {
        }

        SERVER_NAME = serverName;

        String serverAddress = null;

        try {
            // Takes any IPv4 address of an interface that is up and not loopback; with several
            // candidates the pick is not ordered, and finding none or a SocketException gives
            // null.
            serverAddress = NetworkInterface.networkInterfaces()
                    .filter(iface -> {
                        try {
                            return (!iface.isLoopback() && iface.isUp());
                        } catch (SocketException e) {
                            return false;
                        }
                    })
                    .flatMap(NetworkInterface::inetAddresses)
                    .flatMap(addr -> addr instanceof Inet4Address v4 ? Stream.of(v4.getHostAddress()) : Stream.empty())
                    .findAny().orElse(null);
        } catch (SocketException ignored) {}

        SERVER_ADDRESS = serverAddress;
        CONNECTOR_ID = env.getStoredValue(StoredValue.CONNECTOR_ID);
        API_KEY = env.getStoredValue(StoredValue.API_KEY);
        API_KEY_ID = env.getStoredValue(StoredValue.API_KEY_ID);
        MACHINE_ID = env.getStoredValue(StoredValue.MACHINE_ID);
    }

    private Environment() {}

    public static void restartConnector(int exitCode) {
        env.restartConnector(exitCode);
    }

    public static void logInfo() {
        logConnectorInfo();
        logSystemInfo();
        logMaxBandSize();
    }

    private static void logConnectorInfo() {
        Log.info(
                "connector_info",
                kv("version", VERSION),
                kv("id", CONNECTOR_ID.orElse(null))
        );
    }

    private static void logSystemInfo() {
        Log.info(
                "system_info",
                kv("os",
                        kv("arch", OS_ARCH),
                        kv("name", OS_NAME),
                        kv("version", OS_VERSION),
                        kv("extra", OS_EXTRA_INFO)),
                kv("jvmArch", JVM_ARCH)
        );
    }

    private static void logMaxBandSize() {
        // Logs JSON null when the field cannot be read, so the max_band_size entry is written
        // either way.
        ReflectionUtils.readStaticInt("sun.print.RasterPrinterJob", "MAX_BAND_SIZE").ifPresentOrElse(
                maxBandSize -> Log.info("max_band_size", kv("maxBandSize", maxBandSize)),
                () -> Log.info("max_band_size", kv("maxBandSize", JsonNull.INSTANCE))
        );
    }

    private static String getVersion() {
        try {
            // trim drops surrounding whitespace such as a trailing newline in the resource file.
            return loadResource("version").trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String loadResource(String name) throws IOException {
        return IOUtils.resourceToString(
                name,
                Charset.defaultCharset(),
                ClassLoader.getSystemClassLoader());
    }

    private static String getCanonicalArch(String arch) {
        // Example: " AMD64" becomes "amd64" and maps to "x86-64"; unmatched values such as
        // "aarch64" pass through lowercased.
        arch = arch.toLowerCase().trim();
        return switch (arch) {
            case "i386", "i686" -> "x86";
            case "x86_64", "amd64" -> "x86-64";
            default -> arch;
        };
    }
}
