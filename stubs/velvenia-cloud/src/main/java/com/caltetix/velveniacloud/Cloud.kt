// Stand-in for the velvenia print cloud: tokens, connector, API keys, files, preprocessing and the
// connector websocket on one HTTPS server, plus /admin/... on a plain HTTP port of 127.0.0.1 for
// the submit, abort and states commands.
package com.caltetix.velveniacloud

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import org.apache.pdfbox.Loader
import org.apache.pdfbox.multipdf.Splitter
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private enum class Kind { DEVICE, API_KEY }

private class Token(val kind: Kind, val expires: Instant)

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    for ((k, v) in pairs) when (v) {
        null -> {}
        is JsonElement -> add(k, v)
        is Number -> addProperty(k, v)
        is Boolean -> addProperty(k, v)
        else -> addProperty(k, v.toString())
    }
}

private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

private fun secret(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }
    .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

class Cloud(
    private val dir: File,
    private val deviceCode: String,
    private val devices: JsonArray,
    connectorIdOption: String?,
    machineIdOption: String?,
    private val adminPort: Int,
) {
    // Kept across restarts: the connector id and the API keys created (apiKeyId -> secret).
    private val stateFile = File(dir, "state.json")
    private val state = if (stateFile.exists()) JsonParser.parseString(stateFile.readText()).asJsonObject else JsonObject()
    val connectorId: String = connectorIdOption ?: state.str("connectorId") ?: UUID.randomUUID().toString()
    private val apiKeys: JsonObject = state.getAsJsonObject("apiKeys") ?: JsonObject().also { state.add("apiKeys", it) }
    private val files = File(dir, "files").apply { mkdirs() }

    private val tokens = ConcurrentHashMap<String, Token>()
    private var machineId: String? = machineIdOption
    @Volatile private var session: DefaultWebSocketServerSession? = null
    private val timestamps = ConcurrentHashMap<String, String>()
    private val states = CopyOnWriteArrayList<String>()

    init {
        state.addProperty("connectorId", connectorId)
        save()
    }

    @Synchronized private fun save() = stateFile.writeText(state.toString())

    private fun issue(kind: Kind) = obj(
        "access_token" to secret().also { tokens[it] = Token(kind, Instant.now().plusSeconds(3600)) },
        "refresh_token" to secret(),
        "expires_in" to 3600,
    )

    private fun kindOf(call: ApplicationCall): Kind? {
        val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ") ?: return null
        return tokens[token]?.takeIf { it.expires.isAfter(Instant.now()) }?.kind
    }

    private suspend fun ApplicationCall.json(body: JsonObject, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private suspend fun ApplicationCall.unauthorized() = json(obj("error" to "unauthorized"), HttpStatusCode.Unauthorized)

    private suspend fun send(to: DefaultWebSocketServerSession, name: String, body: JsonObject, responseTo: String? = null) {
        val event = obj("id" to UUID.randomUUID(), "name" to name, "body" to body, "responseTo" to responseTo)
        println("-> $event")
        to.send(Frame.Text(event.toString()))
    }

    private suspend fun onEvent(from: DefaultWebSocketServerSession, text: String) {
        println("<- $text")
        val event = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val body = event.getAsJsonObject("body") ?: JsonObject()
        val id = event.str("id")
        when (event.str("name")) {
            "CLAIM.CONNECTOR" -> {
                val claimed = body.str("machineId")
                val known = claimed != null && synchronized(this) { (machineId ?: claimed.also { machineId = it }) == claimed }
                if (body.str("connectorId") == connectorId && known)
                    send(from, "CONNECTOR.CLAIMED", obj("connectorId" to connectorId), id)
                else
                    send(from, "OPERATION.UNSUCCESSFUL", obj("message" to "connector or machine unknown"), id)
            }
            "GET.CONNECTOR.DEVICES" -> send(from, "DEVICES", obj("devices" to devices), id)
            "CHANGE.DOCUMENT.STATE" -> {
                val line = listOfNotNull(body.str("documentId"), body.str("state"), body.str("reason")).joinToString(" ")
                states += line
                println("state: $line")
            }
        }
    }

    private fun split(bytes: ByteArray): List<ByteArray> {
        if (!bytes.copyOfRange(0, minOf(5, bytes.size)).contentEquals("%PDF-".toByteArray())) return listOf(bytes)
        return Loader.loadPDF(bytes).use { pdf ->
            Splitter().split(pdf).map { page -> page.use { ByteArrayOutputStream().also(it::save).toByteArray() } }
        }
    }

    fun module(app: Application) = with(app) {
        install(WebSockets)
        // The admin routes answer on the admin port only; the websocket upgrade needs an API-key token.
        intercept(ApplicationCallPipeline.Plugins) {
            val call = context
            val path = call.request.path()
            if (path.startsWith("/admin/") != (call.request.local.localPort == adminPort)) {
                call.respondText("not found", status = HttpStatusCode.NotFound)
                finish()
            } else if (path == "/" && kindOf(call) != Kind.API_KEY) {
                call.unauthorized()
                finish()
            }
        }
        routing {
            post("/auth/v2/oauth/token") {
                val body = runCatching { JsonParser.parseString(call.receiveText()).asJsonObject }.getOrNull() ?: JsonObject()
                val grant = body.str("grant_type")
                when {
                    grant == "password" && body.str("username") == "@" && body.str("password") == deviceCode ->
                        call.json(issue(Kind.DEVICE).apply { add("extra_data", obj("connectorId" to connectorId)) })
                    grant == "api_key" && synchronized(this@Cloud) { apiKeys.entrySet().any { it.value.asString == body.str("api_key") } } ->
                        call.json(issue(Kind.API_KEY))
                    else -> call.json(obj("error" to "invalid_grant"), HttpStatusCode.Unauthorized)
                }
            }
            get("/rest/v5/connectors/{id}") {
                when {
                    kindOf(call) != Kind.DEVICE -> call.unauthorized()
                    call.parameters["id"] != connectorId -> call.json(obj("error" to "not_found"), HttpStatusCode.NotFound)
                    else -> call.json(obj("id" to connectorId, "domain" to "cloudprint.example", "name" to "Stand-in connector"))
                }
            }
            post("/auth/v2/api-keys") {
                if (kindOf(call) != Kind.DEVICE) return@post call.unauthorized()
                val body = runCatching { JsonParser.parseString(call.receiveText()).asJsonObject }.getOrNull()
                if (body?.str("scope") == null || body.str("role") == null)
                    return@post call.json(obj("error" to "scope and role required"), HttpStatusCode.BadRequest)
                val key = obj("apiKeyId" to UUID.randomUUID(), "apiKey" to secret())
                synchronized(this@Cloud) { apiKeys.add(key.str("apiKeyId"), key.get("apiKey")) }
                save()
                call.json(key)
            }
            get("/files/{fileId}") {
                if (kindOf(call) != Kind.API_KEY) return@get call.unauthorized()
                val file = File(files, call.parameters["fileId"]!!)
                if (file.parentFile != files || !file.isFile) call.respondText("not found", status = HttpStatusCode.NotFound)
                else call.respondBytes(file.readBytes(), ContentType.Application.OctetStream)
            }
            post("/preprocess") {
                if (kindOf(call) == null) return@post call.unauthorized()
                val parts = JsonArray().apply { split(call.receive<ByteArray>()).forEach { add(Base64.getEncoder().encodeToString(it)) } }
                call.json(obj("shouldScale" to (call.request.queryParameters["scale"] == "true"), "parts" to parts))
            }
            webSocket("/") {
                session = this
                println("connector connected")
                try {
                    for (frame in incoming) if (frame is Frame.Text) onEvent(this, frame.readText())
                } finally {
                    if (session === this) session = null
                    println("connector disconnected")
                }
            }
            post("/admin/submit") {
                val to = session ?: return@post call.respondText("no connector connected", status = HttpStatusCode.Conflict)
                val q = call.request.queryParameters
                val fileId = UUID.randomUUID().toString()
                File(files, fileId).writeBytes(call.receive<ByteArray>())
                val documentId = UUID.randomUUID().toString()
                val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
                timestamps[documentId] = now.toString()
                val document = obj(
                    "documentId" to documentId, "deviceId" to obj("id" to q["device"]), "fileId" to fileId,
                    "paperFormat" to (q["paperFormat"] ?: "a4"), "color" to "color", "duplex" to "simplex", "copies" to 1,
                    "envisionwareUserId" to q["user"], "expiresAt" to now.plus(1, ChronoUnit.HOURS), "timestamp" to now,
                )
                send(to, "SUBMIT.DOCUMENTS", obj("documents" to JsonArray().apply { add(document) }))
                call.respondText(documentId)
            }
            post("/admin/abort") {
                val documentId = call.request.queryParameters["document"]
                val timestamp = timestamps[documentId] ?: return@post call.respondText("unknown document", status = HttpStatusCode.NotFound)
                val to = session ?: return@post call.respondText("no connector connected", status = HttpStatusCode.Conflict)
                send(to, "ABORT.DOCUMENT", obj("documentId" to documentId, "timestamp" to timestamp))
                call.respondText("aborted $documentId")
            }
            get("/admin/states") {
                call.respondText(states.joinToString("") { "$it\n" })
            }
        }
    }
}
