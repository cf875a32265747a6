// Stand-in for the velvenia print cloud: `serve` runs it; `submit`, `abort` and `states` talk to a
// running one over its admin port on 127.0.0.1.
package com.caltetix.velveniacloud

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.CliktError
import com.github.ajalt.clikt.core.main
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.int
import com.google.gson.JsonParser
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyStore

const val PASSWORD = "changeit"
const val ALIAS = "velvenia-cloud"

val HOSTS = listOf("rest", "connector-ws", "files", "preprocessing")
    .flatMap { listOf("$it.cloudprint.example", "$it.test.cloudprint.example") } + "localhost"

/** Makes keystore.p12 (key pair and self-signed certificate), cert.pem and truststore.p12 in dir if missing. */
fun ensureKeystore(dir: File): KeyStore {
    val keystore = File(dir, "keystore.p12")
    if (!keystore.exists()) {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val store = listOf("-storetype", "PKCS12", "-storepass", PASSWORD)
        fun run(vararg args: String) {
            val process = ProcessBuilder(keytool, *args).inheritIO().start()
            check(process.waitFor() == 0) { "keytool ${args[0]} failed" }
        }
        File(dir, "truststore.p12").delete()
        run("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=cloudprint.example", "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" },
            "-keystore", keystore.path, "-keypass", PASSWORD, *store.toTypedArray())
        run("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keystore.path, "-file", File(dir, "cert.pem").path,
            *store.toTypedArray())
        run("-importcert", "-noprompt", "-alias", ALIAS, "-file", File(dir, "cert.pem").path,
            "-keystore", File(dir, "truststore.p12").path, *store.toTypedArray())
    }
    return KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
}

class Root : CliktCommand(name = "velvenia-cloud") {
    override fun run() = Unit
}

class Serve : CliktCommand(name = "serve") {
    private val deviceCode by option(help = "the device code accepted by setup").required()
    private val devices by option(help = "JSON array of device settings").required()
    private val dir by option(help = "keystore, trust store, state and files").default("/tmp/velvenia-cloud")
    private val port by option().int().default(443)
    private val adminPort by option().int().default(9180)
    private val connectorId by option()
    private val machineId by option(help = "the only machine id a claim may carry")

    override fun run() {
        val home = File(dir).apply { mkdirs() }
        val keyStore = ensureKeystore(home)
        val cloud = Cloud(home, deviceCode, JsonParser.parseString(File(devices).readText()).asJsonArray,
            connectorId, machineId, adminPort)
        println("connector id ${cloud.connectorId}; trust store ${File(home, "truststore.p12")}")
        embeddedServer(Netty, configure = {
            sslConnector(keyStore, ALIAS, { PASSWORD.toCharArray() }, { PASSWORD.toCharArray() }) { port = this@Serve.port }
            connector { host = "127.0.0.1"; port = adminPort }
        }, module = { cloud.module(this) }).start(wait = true)
    }
}

abstract class AdminCommand(name: String) : CliktCommand(name = name) {
    private val adminPort by option().int().default(9180)

    fun call(method: String, path: String, query: Map<String, String?>, body: ByteArray = ByteArray(0)): String {
        val q = query.filterValues { it != null }.entries
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8) }
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$adminPort/admin/$path?$q"))
            .method(method, HttpRequest.BodyPublishers.ofByteArray(body)).build()
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) throw CliktError(response.body(), statusCode = 1)
        return response.body()
    }
}

class Submit : AdminCommand("submit") {
    private val device by option().required()
    private val file by option().required()
    private val paperFormat by option().default("a4")
    private val user by option(help = "envisionware user id")

    override fun run() = echo(call("POST", "submit",
        mapOf("device" to device, "paperFormat" to paperFormat, "user" to user), File(file).readBytes()))
}

class Abort : AdminCommand("abort") {
    private val document by option().required()

    override fun run() = echo(call("POST", "abort", mapOf("document" to document)))
}

class States : AdminCommand("states") {
    private val document by option()
    private val waitFor by option(help = "wait until this state was received")
    private val timeout by option(help = "seconds to wait").int().default(60)

    override fun run() {
        val deadline = System.currentTimeMillis() + timeout * 1000L
        while (true) {
            val lines = call("GET", "states", mapOf()).lines()
                .filter { it.isNotEmpty() && (document == null || it.split(" ")[0] == document) }
            val done = waitFor == null || lines.any { it.split(" ")[1] == waitFor }
            if (done || System.currentTimeMillis() > deadline) {
                lines.forEach { echo(it) }
                if (!done) throw CliktError("timed out waiting for $waitFor", statusCode = 1)
                return
            }
            Thread.sleep(500)
        }
    }
}

fun main(args: Array<String>) = Root().subcommands(Serve(), Submit(), Abort(), States()).main(args)
