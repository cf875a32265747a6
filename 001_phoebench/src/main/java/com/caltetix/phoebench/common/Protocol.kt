/*
 * Describes the client-server protocol. Each ApiRoute pairs an HTTP verb and path with its request
 * and response types, and its call sends one request through an IClient and decodes the reply into
 * an Either: a value on a 2xx status, an ErrorResponse otherwise. Routes holds one route per
 * operation, and the data classes below are the bodies those routes exchange.
 */
package com.caltetix.phoebench.common

import com.caltetix.phoebench.clients.cli.SignupRequest
import com.caltetix.phoebench.clients.cli.UserAuthentication
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.Serializable
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * The body of a non-2xx reply, and also the error that tryAuthenticated builds locally when no
 * refresh token is saved.
 */
@Serializable
data class ErrorResponse(val msg: String)

/**
 * A client's HTTP client and the base URL of its server.
 */
interface IClient {
    val http: HttpClient
    val serverUrl: String

    class Default(override val http: HttpClient, override val serverUrl: String) : IClient
}

/**
 * One route of the protocol: the HTTP verb, the path and the types of request and response.
 * GET routes send no body; the others send the request as JSON. A non-2xx answer carries an
 * [ErrorResponse].
 */
class ApiRoute<TReq, TRes>(val verb: String, val pattern: String, val reqType: TypeInfo, val resType: TypeInfo) {
    suspend fun call(client: IClient, body: TReq): Either<ErrorResponse, TRes> {
        if (printing) println("$verb ${client.serverUrl}$pattern")
        val resp = client.http.request(client.serverUrl.trimEnd('/') + pattern) {
            method = HttpMethod.parse(verb)
            // For GET the body argument is never sent, so GET routes take EmptyRequest.
            if (verb != "GET") {
                contentType(ContentType.Application.Json)
                setBody(body, reqType)
            }
        }
        // Any non-2xx status is decoded as ErrorResponse, so the server has to answer failures
        // with a {"msg": ...} body for callers to get an Either.Error.
        return if (resp.status.isSuccess()) value(resp.body(resType)) else error(resp.body<ErrorResponse>())
    }

    companion object {
        /**
         * Shared by every route, so one disablePrinting call silences every later call in the
         * process.
         */
        private var printing = true

        /**
         * Stops [call] from printing each request.
         */
        fun disablePrinting() { printing = false }

        /**
         * The reified parameters capture the full types, such as Uuid or a generic List, which the
         * class itself cannot recover at run time.
         */
        inline fun <reified TReq, reified TRes> of(verb: String, pattern: String) =
            ApiRoute<TReq, TRes>(verb, pattern, typeInfo<TReq>(), typeInfo<TRes>())
    }
}

object Routes {
    val handshake = ApiRoute.of<EmptyRequest, HandshakeResponse>("GET", "/api/handshake")
    val register = ApiRoute.of<SignupRequest, TokenResponse>("POST", "/api/register")
    val login = ApiRoute.of<UserAuthentication, TokenResponse>("POST", "/api/login")
    /** A new access token for a refresh token. */
    val refresh = ApiRoute.of<Uuid, TokenResponse>("POST", "/api/refresh")
    val home = ApiRoute.of<EmptyRequest, HomeResponse>("GET", "/api/home")

    object Project {
        val get = ApiRoute.of<Uuid, ProjectResponse>("POST", "/api/project/get")
        val new = ApiRoute.of<ProjectRequest, ProjectInfo>("POST", "/api/project/new")
    }
    object Version {
        val new = ApiRoute.of<VersionRequest, LabelInfo>("POST", "/api/version/new")
    }
    object Entry {
        val new = ApiRoute.of<EntryRequest, EntryInfo>("POST", "/api/entry/new")
    }
}

/**
 * Has no fields and serializes to {}.
 */
@Serializable
class EmptyRequest

@Serializable
data class HandshakeResponse(val version: String)

/**
 * refresh is the UUID that Routes.refresh takes back to issue a new TokenResponse.
 */
@Serializable
data class TokenResponse(val access: String, val refresh: Uuid)

@Serializable
data class UserInfo(val name: String)

@Serializable
data class ProjectInfo(val id: Uuid, val name: String, val isPublic: Boolean, val owner: UserInfo)

@Serializable
data class HomeResponse(
    val username: String,
    val isAdmin: Boolean,
    /** -1 means no limit. */
    val projectLimit: Int,
    val ownProjects: List<ProjectInfo>,
    val publicProjects: List<ProjectInfo>,
)

@Serializable
data class ProjectRequest(val name: String, val isPublic: Boolean)

@Serializable
data class VersionRequest(val projectId: Uuid, val name: String, val color: String, val meta: String)

@Serializable
data class LabelInfo(val id: Uuid, val name: String, val color: String, val meta: String)

/**
 * Serialization uses the constant name, not disp.
 */
@Serializable
enum class TimeUnit(val disp: String) {
    NANOSECONDS("ns"), MICROSECONDS("µs"), MILLISECONDS("ms"), SECONDS("s"), MINUTES("min"), HOURS("h")
}

@Serializable
data class EntryRequest(
    val labelId: Uuid,
    val timestamp: Instant,
    val projectId: Uuid,
    val warmups: List<Float>,
    val measurements: List<Float>,
    val unit: TimeUnit,
    val input: String,
    val hardware: String,
)

/**
 * The stored form of an entry as listed in ProjectResponse.entries, without the project, input and
 * hardware of the request.
 */
@Serializable
data class EntryInfo(
    val id: Uuid,
    val labelId: Uuid,
    val timestamp: Instant,
    val warmups: List<Float>,
    val measurements: List<Float>,
    val unit: TimeUnit,
)

@Serializable
data class ProjectResponse(
    val id: Uuid,
    val name: String,
    val owner: UserInfo,
    val usedLabels: List<LabelInfo>,
    val entries: List<EntryInfo>,
)
