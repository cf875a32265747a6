/*
 * Launches the connector and the cloud program as separate JVMs with the test's classpath, hosts
 * file and trust store. It checks them only through exit codes, log files and the cloud's own
 * commands. The tests run in @Order sequence and share static state. The printer and cloud start
 * once before all tests, test 2 starts the connector that tests 3 and 4 use, test 5 stops it, and
 * test 6 restarts the cloud with another machine id.
 */
package com.velvenia;

import com.google.gson.JsonObject;
import com.velvenia.authentication.ApiKeyBearerTokenClaim;
import com.velvenia.authentication.AuthenticationUtilsInner;
import com.velvenia.environment.Uris;
import com.velvenia.utils.json.JsonUtils;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The connector as its user runs it: setup, then the connector process, against the cloud
 * stand-in and Debian's ippeveprinter. Runs as root: the cloud listens on port 443 and the config
 * is written where the connector keeps it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectorTest {
    private static final String MAIN = "com.velvenia.Main";
    private static final String CLOUD = "com.caltetix.velveniacloud.MainKt";
    private static final Path CONFIG = Path.of("/var/opt/lib/velvenia/velvenia-cloud-connector/config.json");
    private static final Path TARGET = Path.of("target").toAbsolutePath();
    private static final Path CONNECTOR_LOG = TARGET.resolve("connector.log");
    private static final String DEVICE_CODE = "device-code-1";
    /**
     * Holds the long-running processes for stopAll to destroy; processes launched through run are
     * left out because run waits for them itself.
     */
    private static final List<Process> processes = new ArrayList<>();
    private static Path spool;
    private static Process cloud;
    private static Process connector;

    record Result(int exitCode, String output) {}

    /**
     * Each child gets the test JVM's own java binary, classpath, hosts file and trust store, so it
     * resolves and trusts the same endpoints the tests use.
     */
    private static List<String> java(String mainClass, String... args) {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=changeit",
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        return command;
    }

    private static Process start(String logName, List<String> command) throws IOException {
        // Output and errors go into one file under target, which the assertions and awaitLog read;
        // an existing file is overwritten.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(TARGET.resolve(logName).toFile()).start();
        processes.add(process);
        return process;
    }

    private static Result run(String mainClass, String... args) throws Exception {
        Path log = Files.createTempFile(TARGET, "run", ".log");
        Process process = new ProcessBuilder(java(mainClass, args)).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A run still going after 120 seconds is killed, and the second waitFor then returns its
        // exit code, so the test fails instead of hanging.
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
        return new Result(process.waitFor(), Files.readString(log));
    }

    private static String cloud(String... args) throws Exception {
        Result result = run(CLOUD, args);
        assertEquals(0, result.exitCode(), result.output());
        // The trimmed output is the command's answer, such as the id of a submitted document.
        return result.output().trim();
    }

    /**
     * Waits until the connector's log, from the offset on, holds the text.
     */
    private static void awaitLog(long offset, String text) throws Exception {
        // 120 polls half a second apart give the text about 60 seconds to appear.
        for (int i = 0; i < 120; i++) {
            // The offset skips lines logged by earlier tests, so each test matches only its own
            // lines. It is cast to int, so the log has to stay under 2 GB.
            if (Files.readString(CONNECTOR_LOG).substring((int) offset).contains(text)) return;
            Thread.sleep(500);
        }
        fail("No " + text + " in " + Files.readString(CONNECTOR_LOG));
    }

    private static void startCloud(String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("serve", "--device-code", DEVICE_CODE, "--devices",
                "../stubs/velvenia-cloud/devices.json", "--dir", TARGET.resolve("velvenia-cloud").toString()));
        args.addAll(List.of(options));
        cloud = start("cloud.log", java(CLOUD, args.toArray(String[]::new)));
        // The cloud counts as ready once a TCP connection to local port 443 succeeds, tried for
        // about 60 seconds.
        for (int i = 0; i < 120; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(500);
            }
        }
        fail("The cloud stand-in did not start");
    }

    private static Path pdf(int pages) throws IOException {
        Path file = Files.createTempFile(TARGET, "document", ".pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) document.addPage(new PDPage());
            document.save(file.toFile());
        }
        return file;
    }

    @BeforeAll
    static void startPrinterAndCloud() throws Exception {
        spool = Files.createTempDirectory(TARGET, "spool");
        // ippeveprinter listens on port 8631, keeps job files (-k) in the spool directory that
        // test 3 inspects, and accepts the formats given with -f.
        start("printer.log", List.of("ippeveprinter", "-p", "8631", "-k", "-d", spool.toString(),
                "-f", "application/pdf,image/jpeg,text/plain", "Test Printer"));
        startCloud();
    }

    @AfterAll
    static void stopAll() {
        processes.forEach(Process::destroy);
    }

    @Test
    @Order(1)
    void setupEnrolsTheConnectorWithAKeyTheCloudMade() throws Exception {
        // Deleting the config first lets the test check that a refused setup writes none.
        Files.deleteIfExists(CONFIG);
        Result refused = run(MAIN, "setup", "--device-code", "wrong", "--velvenia-environment", "test");
        assertEquals(1, refused.exitCode());
        assertTrue(refused.output().contains("Failed to authenticate with device code: "), refused.output());
        assertFalse(Files.exists(CONFIG));

        Result setup = run(MAIN, "setup", "--device-code", DEVICE_CODE, "--velvenia-environment", "test");
        assertEquals(0, setup.exitCode(), setup.output());
        JsonObject config = JsonUtils.toGson(Files.readString(CONFIG));
        // Comparing the whole key set fails on a missing key and on an extra one.
        assertEquals(Set.of("machineId", "connectorId", "apiKeyId", "apiKey", "velveniaEnvironment"), config.keySet());
        // The cloud's log must name the same connector id that setup stored.
        assertTrue(Files.readString(TARGET.resolve("cloud.log")).contains("connector id " + config.get("connectorId").getAsString()));
        AuthenticationUtilsInner auth = new AuthenticationUtilsInner(new Uris("test"));
        // The stored key must yield a bearer token, and a made-up key must be refused with an
        // exception.
        auth.requestBearerToken(new ApiKeyBearerTokenClaim(config.get("apiKey").getAsString()));
        assertThrows(RuntimeException.class, () -> auth.requestBearerToken(new ApiKeyBearerTokenClaim("made-up")));
    }

    @Test
    @Order(2)
    void connectorClaimsItselfAndLoadsTheDevices() throws Exception {
        connector = start(CONNECTOR_LOG.getFileName().toString(), java(MAIN));
        // Offset 0 works here because this first connector start overwrote the log.
        awaitLog(0, "\"connector_services_started\"");
        String log = Files.readString(CONNECTOR_LOG);
        assertTrue(log.contains("\"connector_claimed\""));
        // The devices line is matched as exact JSON text, so its key order matters too.
        assertTrue(log.contains("\"event\":\"devices_fetched\",\"devices\":3,\"physicalDevices\":3"), log);
    }

    @Test
    @Order(3)
    void submittedDocumentsArePrintedOrFailWithTheirReason() throws Exception {
        // Two documents are submitted to two different devices. The first must end DONE with a
        // file in the printer's spool, and the second must end ERROR with the reason
        // PRINTER_OFFLINE.
        String printed = cloud("submit", "--device", "printer-1", "--file", pdf(1).toString());
        String offline = cloud("submit", "--device", "offline-1", "--file", pdf(1).toString());

        assertEquals(List.of(printed + " IN_PROGRESS", printed + " DONE"),
                cloud("states", "--document", printed, "--wait-for", "DONE", "--timeout", "90").lines().toList());
        try (Stream<Path> files = Files.walk(spool)) {
            assertTrue(files.anyMatch(Files::isRegularFile), "nothing in the printer's spool");
        }
        assertEquals(List.of(offline + " IN_PROGRESS", offline + " ERROR PRINTER_OFFLINE"),
                cloud("states", "--document", offline, "--wait-for", "ERROR").lines().toList());
    }

    @Test
    @Order(4)
    void anAbortCancelsThePrintJob() throws Exception {
        // The log size is taken before submitting, so earlier jobs' lines can't satisfy the waits
        // below.
        long offset = Files.size(CONNECTOR_LOG);
        String document = cloud("submit", "--device", "printer-1", "--file", pdf(3).toString());
        // The abort is sent only after the job has reached the printer, so the test covers
        // cancelling a submitted IPP job.
        awaitLog(offset, "\"print_job_submitted\"");
        cloud("abort", "--document", document);

        assertEquals(List.of(document + " IN_PROGRESS", document + " ABORTED"),
                cloud("states", "--document", document, "--wait-for", "ABORTED").lines().toList());
        awaitLog(offset, "\"print_job_cancelled\"");
    }

    @Test
    @Order(5)
    void sigtermStopsTheConnectorOnce() throws Exception {
        // destroy sends SIGTERM on Unix-like systems. Splitting with limit -1 keeps trailing empty
        // strings, so the piece count minus one is the number of occurrences even when the marker
        // ends the log.
        connector.destroy();
        assertTrue(connector.waitFor(60, TimeUnit.SECONDS));
        String log = Files.readString(CONNECTOR_LOG);
        assertEquals(1, log.split("\"connector_stopping\"", -1).length - 1);
        assertEquals(1, log.split("\"connector_stopped\"", -1).length - 1);
    }

    @Test
    @Order(6)
    void aRefusedClaimEndsTheStartBeforeTheDevicesAreLoaded() throws Exception {
        cloud.destroy();
        cloud.waitFor();
        // The restarted cloud has another machine id, which leads it to refuse the claim.
        startCloud("--machine-id", "another-machine");

        // The connector is launched with run, not start, because it has to exit on its own. Exit
        // code 1 and the absence of a devices_fetched line show that it stopped before loading
        // devices.
        Result refused = run(MAIN);
        assertEquals(1, refused.exitCode(), refused.output());
        assertTrue(refused.output().contains("\"connector_claiming_error\""));
        assertFalse(refused.output().contains("\"devices_fetched\""));
    }
}
