// Stand-in for the phoebench server: keeps accounts (made with an invite code), tokens, projects,
// versions and entries in memory, and answers the routes of com.caltetix.phoebench.common.Routes.
package com.caltetix.phoebench.stub

import com.caltetix.phoebench.clients.cli.SignupRequest
import com.caltetix.phoebench.clients.cli.UserAuthentication
import com.caltetix.phoebench.common.ApiRoute
import com.caltetix.phoebench.common.EmptyRequest
import com.caltetix.phoebench.common.EntryInfo
import com.caltetix.phoebench.common.EntryRequest
import com.caltetix.phoebench.common.ErrorResponse
import com.caltetix.phoebench.common.HandshakeResponse
import com.caltetix.phoebench.common.HomeResponse
import com.caltetix.phoebench.common.LabelInfo
import com.caltetix.phoebench.common.ProjectInfo
import com.caltetix.phoebench.common.ProjectRequest
import com.caltetix.phoebench.common.ProjectResponse
import com.caltetix.phoebench.common.Routes
import com.caltetix.phoebench.common.TokenResponse
import com.caltetix.phoebench.common.UserInfo
import com.caltetix.phoebench.common.VersionRequest
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.cio.CIO
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlin.uuid.Uuid

fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).map { it[0] to it.getOrElse(1) { "" } }
    val port = opts.lastOrNull { it.first == "--port" }?.second?.toInt() ?: 8080
    val invites = opts.filter { it.first == "--invite" }.map { Uuid.parse(it.second) }.ifEmpty { listOf(Uuid.random()) }
    invites.forEach { println("Invite code: $it") }
    println("phoebench server stand-in on http://127.0.0.1:$port")
    embeddedServer(CIO, port, "127.0.0.1") { phoebench(invites) }.start(wait = true)
}

/** Ends a call with [status] and an [ErrorResponse]. */
class Fail(val status: HttpStatusCode, message: String) : Exception(message)

class Project(val id: Uuid, val name: String, val owner: String, val isPublic: Boolean) {
    val labels = mutableListOf<LabelInfo>()
    val entries = mutableListOf<EntryInfo>()

    fun info() = ProjectInfo(id, name, isPublic, UserInfo(owner))
}

class Store(invites: Collection<Uuid>) {
    private val invites = invites.toMutableSet()
    private val passwords = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<Uuid, String>()
    private val accessTokens = mutableMapOf<String, String>()
    private val projects = mutableListOf<Project>()

    private fun tokens(user: String, refresh: Uuid = Uuid.random().also { refreshTokens[it] = user }) =
        TokenResponse(Uuid.random().toString().also { accessTokens[it] = user }, refresh)

    @Synchronized fun register(r: SignupRequest): TokenResponse {
        if (r.invite !in invites) throw Fail(HttpStatusCode.Forbidden, "Unknown or used invite code.")
        if (r.username.isBlank() || '/' in r.username || r.username in passwords)
            throw Fail(HttpStatusCode.Conflict, "Username '${r.username}' is taken or invalid.")
        if (r.password.isEmpty()) throw Fail(HttpStatusCode.BadRequest, "The password must not be empty.")
        invites -= r.invite
        passwords[r.username] = r.password
        return tokens(r.username)
    }

    @Synchronized fun login(a: UserAuthentication): TokenResponse =
        if (passwords[a.username] == a.password) tokens(a.username)
        else throw Fail(HttpStatusCode.Unauthorized, "Wrong username or password.")

    @Synchronized fun refresh(token: Uuid): TokenResponse =
        tokens(refreshTokens[token] ?: throw Fail(HttpStatusCode.Unauthorized, "Session expired, please log in again."), token)

    /** The user of a "Bearer <access token>" header. */
    @Synchronized fun user(authorization: String?): String =
        accessTokens[authorization?.removePrefix("Bearer ")] ?: throw Fail(HttpStatusCode.Unauthorized, "Not logged in.")

    @Synchronized fun home(user: String) = HomeResponse(
        user, false, -1,
        projects.filter { it.owner == user }.map { it.info() },
        projects.filter { it.isPublic }.map { it.info() },
    )

    /** A project the user may see (own or public); with [own], only an own one. */
    @Synchronized fun project(user: String, id: Uuid, own: Boolean = false): Project =
        projects.find { it.id == id && (it.owner == user || it.isPublic && !own) }
            ?: throw Fail(HttpStatusCode.NotFound, "Project $id not found.")

    @Synchronized fun details(user: String, id: Uuid) =
        project(user, id).run { ProjectResponse(id, name, UserInfo(owner), labels.toList(), entries.toList()) }

    @Synchronized fun newProject(user: String, r: ProjectRequest): ProjectInfo {
        if (r.name.isBlank() || '/' in r.name || projects.any { it.owner == user && it.name == r.name })
            throw Fail(HttpStatusCode.Conflict, "Project name '${r.name}' is taken or invalid.")
        return Project(Uuid.random(), r.name, user, r.isPublic).also { projects += it }.info()
    }

    @Synchronized fun newVersion(user: String, r: VersionRequest): LabelInfo {
        val p = project(user, r.projectId, own = true)
        if (p.labels.any { it.name == r.name }) throw Fail(HttpStatusCode.Conflict, "Version '${r.name}' exists already.")
        return LabelInfo(Uuid.random(), r.name, r.color, r.meta).also { p.labels += it }
    }

    @Synchronized fun newEntry(user: String, r: EntryRequest): EntryInfo {
        val p = project(user, r.projectId, own = true)
        if (p.labels.none { it.id == r.labelId }) throw Fail(HttpStatusCode.NotFound, "Version ${r.labelId} not found.")
        return EntryInfo(Uuid.random(), r.labelId, r.timestamp, r.warmups, r.measurements, r.unit).also { p.entries += it }
    }
}

/** Answers [r] at its verb and pattern: reads its request type, runs [handle], writes its response type. */
private fun <TReq, TRes> Route.serve(r: ApiRoute<TReq, TRes>, handle: suspend RoutingCall.(TReq) -> TRes) {
    route(r.pattern, HttpMethod.parse(r.verb)) {
        handle {
            try {
                @Suppress("UNCHECKED_CAST")
                val req = if (r.verb == "GET") EmptyRequest() as TReq else call.receive<Any>(r.reqType) as TReq
                call.respond(call.handle(req), r.resType)
            } catch (e: Fail) {
                call.respond(e.status, ErrorResponse(e.message!!))
            } catch (e: BadRequestException) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("Bad request: ${e.message}"))
            }
        }
    }
}

fun Application.phoebench(invites: Collection<Uuid>) {
    install(ContentNegotiation) { json() }
    val store = Store(invites)
    fun RoutingCall.user() = store.user(request.headers["Authorization"])
    routing {
        serve(Routes.handshake) { HandshakeResponse("1.0.0") }
        serve(Routes.register) { store.register(it) }
        serve(Routes.login) { store.login(it) }
        serve(Routes.refresh) { store.refresh(it) }
        serve(Routes.home) { store.home(user()) }
        serve(Routes.Project.get) { store.details(user(), it) }
        serve(Routes.Project.new) { store.newProject(user(), it) }
        serve(Routes.Version.new) { store.newVersion(user(), it) }
        serve(Routes.Entry.new) { store.newEntry(user(), it) }
    }
}
