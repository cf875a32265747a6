package com.caltetix.phoebench.clients.cli

import com.caltetix.phoebench.common.Either
import com.caltetix.phoebench.common.HandshakeResponse
import com.caltetix.phoebench.common.Routes
import com.caltetix.phoebench.common.value
import com.caltetix.phoebench.stub.phoebench
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.cio.CIO
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.uuid.Uuid

/**
 * Runs phoebench-cli as a user does, each command in its own process, against the server stand-in.
 * The tests build on each other in their order: register, create, add, then look.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PhoebenchCliTest {
    private lateinit var dir: Path
    private val invite = Uuid.random()
    private val port = freePort()
    private val url = "http://127.0.0.1:$port"
    private val server = embeddedServer(CIO, port, "127.0.0.1") { phoebench(listOf(invite)) }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @BeforeAll fun start(@TempDir tmp: Path) {
        dir = tmp
        server.start()
        System.setProperty("phoebench.home", dir.resolve("inprocess").toString())
    }

    @AfterAll fun stop() = server.stop(100, 1000)

    class Run(val code: Int, val out: String)

    private fun cli(vararg args: String, input: String = "", home: String = "home"): Run {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val p = ProcessBuilder(
            listOf(java, "-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC", "-cp", System.getProperty("java.class.path"), "-Dphoebench.home=${dir.resolve(home)}", "com.caltetix.phoebench.clients.cli.MainKt") + args
        ).redirectErrorStream(true).start()
        p.outputStream.use { it.write(input.toByteArray()) }
        val out = p.inputStream.bufferedReader().readText()
        return Run(p.waitFor(), out)
    }

    private fun Run.shows(code: Int, vararg texts: String) {
        assertEquals(code, this.code, out)
        texts.forEach { assertTrue(it in out, "'$it' not in:\n$out") }
    }

    @Test @Order(1) fun `register asks the password twice and logs in`() {
        cli("register", "--server", url, "--invite", "$invite", input = "alice\npw\npw\n").shows(0, "Successfully registered!")
        assertTrue(Files.exists(dir.resolve("home/refresh-token")))
    }

    @Test @Order(2) fun `login saves the server and the session`() {
        cli("--batch-mode", "login", "--server", url, "--user", "alice", "--pass", "pw", home = "other").shows(0, "Successfully logged in!")
        assertEquals(url, Files.readString(dir.resolve("other/server")))
        assertTrue(Files.exists(dir.resolve("other/refresh-token")))
    }

    @Test @Order(3) fun `create makes public and private projects`() {
        cli("project", "create", "--name", "bench", "--public").shows(0, "Project alice/bench [", "created.")
        cli("--batch-mode", "project", "create", "--name", "priv").shows(0, "Project alice/priv [")
    }

    @Test @Order(4) fun `add-version`() {
        cli("project", "--name", "alice/bench", "add-version", "--name", "v1", "--color", "#1A2B3C", "--meta", "jdk17")
            .shows(0, "Label v1 (#1A2B3C) [")
    }

    @Test @Order(5) fun `add-data directly and from files`() {
        cli("project", "--name", "alice/bench", "add-data", "--version", "v1", "--warmup", "1,2", "--warmup", "3",
            "--measure", "4,5", "--ms", "--input", "in", "--hw", "pc").shows(0, "Loaded 3 warmup elements, 2 measurements", "Entry [")
        val warm = Files.writeString(dir.resolve("w.txt"), "1.5,\n2, ,3,").toString()
        val meas = Files.writeString(dir.resolve("m.txt"), "7").toString()
        cli("--batch-mode", "project", "--name", "alice/bench", "add-data", "--version", "v1", "--warmup-file", warm,
            "--measure-file", meas, "--μs", "--input", "in", "--hw", "pc").shows(0, "Loaded 3 warmup elements, 1 measurements", "Entry [")
    }

    @Test @Order(6) fun `project list shows own and public projects`() {
        cli("project", "list").shows(0, "alice/bench (public)", "alice/priv (private)")
    }

    @Test @Order(7) fun `details lists versions and entries`() {
        cli("project", "--name", "alice/bench", "details").shows(
            0, "Project alice/bench", "VERSION v1 (with color #1A2B3C); metadata: jdk17", "2 entries",
            "(3 warmup data points, 2 measurement data points; in ms)", "in µs)")
    }

    @Test @Order(8) fun `version, and help without a subcommand`() {
        cli("version").shows(0, "phoebench-cli version 1.0.1")
        cli().shows(255, "Usage: phoebench-cli", "No subcommand given.")
    }

    @Test @Order(9) fun `a value left out is asked for`() {
        cli("project", "create", input = "asked\n").shows(0, "Enter project name: ", "Project alice/asked [")
    }

    @Test @Order(10) fun `serverPrompt selects the server, onLogout ends the session`() {
        System.setIn("$url\n".byteInputStream())
        assertEquals(value(Unit), AuthHandlers.serverPrompt(null))
        assertEquals(url, Files.readString(dir.resolve("inprocess/server")))
        assertEquals(value(Unit), AuthHandlers.serverPrompt(url))
        assertEquals(value(Unit), AuthHandlers.loginPrompt(url, "alice", "pw"))
        assertTrue(Client.isAuthenticated())
        Client.onLogout()
        assertFalse(Client.isAuthenticated())
        assertFalse(Files.exists(dir.resolve("inprocess/refresh-token")))
        assertEquals(url, Client.server)
    }

    @Test @Order(11) fun `a protocol mismatch clears the saved server`() {
        val otherPort = freePort()
        val other = embeddedServer(CIO, otherPort, "127.0.0.1") {
            install(ContentNegotiation) { json() }
            routing { get(Routes.handshake.pattern) { call.respond(HandshakeResponse("0.9.0")) } }
        }.start()
        try {
            val ans = AuthHandlers.serverPrompt("http://127.0.0.1:$otherPort")
            assertEquals("Mismatched protocol version (server: 0.9.0, client: 1.0.0)", (ans as Either.Error).errorData.msg)
            assertNull(Client.server)
            assertFalse(Files.exists(dir.resolve("inprocess/server")))
        } finally {
            other.stop(100, 1000)
        }
    }

    @Test @Order(12) fun `a failed login keeps the earlier session`() {
        val before = Files.readString(dir.resolve("home/refresh-token"))
        cli("login", "--server", url, "--user", "alice", "--pass", "wrong").shows(0, "Failed to log in: Wrong username or password.")
        assertEquals(before, Files.readString(dir.resolve("home/refresh-token")))
    }

    @Test @Order(13) fun `FileData reports every entry it cannot parse`() {
        val bad = Files.writeString(dir.resolve("bad.txt"), "1,x,\n2\n3").toString()
        cli("project", "--name", "alice/bench", "add-data", "--version", "v1", "--warmup", "1", "--measure-file", bad)
            .shows(255, "Failed to parse these entries: ['x', '2\n3']")
    }

    @Test @Order(14) fun `the colour must be uppercase RGB hex`() {
        val add = arrayOf("project", "--name", "alice/bench", "add-version", "--name", "v2", "--meta", "m")
        cli(*add, "--color", "#12ab34").shows(1, "Color must be specified in RGB-hex-format (#ABCDEF)")
        cli(*add, input = "#12ab34\n").shows(255, "Invalid color format: '#12ab34'")
    }

    @Test @Order(15) fun `time units are read by their names`() {
        val add = arrayOf("project", "--name", "alice/priv", "add-data", "--version", "v", "--warmup", "1", "--measure", "2", "--input", "i", "--hw", "h")
        cli("project", "--name", "alice/priv", "add-version", "--name", "v", "--color", "#000000", "--meta", "m").shows(0)
        cli(*add, input = "m\n").shows(0, "Entry [")
        cli(*add, input = "weeks\n").shows(255, "Unknown time unit weeks")
        cli("project", "--name", "alice/priv", "details").shows(0, "in min)")
    }

    @Test @Order(16) fun `a project name is given as user slash project`() {
        cli("project", "details", input = "alice/bench/x\n").shows(255, "Invalid format (expected [user]/[project])")
    }

    @Test @Order(17) fun `batch mode ends on a missing value`() {
        cli("--batch-mode", "project", "create").shows(255, "Missing value for project name (required in batch mode)")
    }
}
