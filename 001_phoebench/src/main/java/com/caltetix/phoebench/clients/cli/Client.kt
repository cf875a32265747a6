/*
 * Keeps the CLI's connection state in one singleton: the server URL and refresh token are loaded
 * from PersistentStorage at startup, while the access token lives only in memory. Two Ktor OkHttp
 * clients share this state: a plain one for login and registration, and one that attaches bearer
 * tokens built by get_bearer. callRoute turns thrown exceptions into ErrorResponse values, and the
 * on* methods update memory and storage together.
 */
package com.caltetix.phoebench.clients.cli

import com.caltetix.phoebench.common.ApiRoute
import com.caltetix.phoebench.common.Either
import com.caltetix.phoebench.common.ErrorResponse
import com.caltetix.phoebench.common.IClient
import com.caltetix.phoebench.common.TokenResponse
import com.caltetix.phoebench.common.error
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid

/**
 * Holds all the state related to persistence, keys, and configs
 */
object Client {
    private val _refAcc = PersistentStorage.refreshToken()
    private val _serverAcc = PersistentStorage.server()

    private var _server: String? = _serverAcc.load()
    /**
     * A stored refresh token is loaded only when a stored server exists.
     */
    internal var _refreshToken: Uuid? = if(_server != null) _refAcc.load() else null
    private var _accessToken: String? = null

    internal val _authClient = HttpClient(OkHttp){
        install(ContentNegotiation){
            json()
        }
    }

    private val _client = HttpClient(OkHttp){
        install(ContentNegotiation){
            json()
        }

        install(Auth) {
            bearer {
                loadTokens {
                    get_bearer()
                }
                // Returning null means a rejected access token is never renewed by this client.
                refreshTokens { null }
            }
        }
    }

    init {
        ApiRoute.disablePrinting()
    }

    internal fun get_bearer(): BearerTokens? {
        // Both tokens are required, so after a restart this stays null until onLogin sets the
        // access token, and isAuthenticated reports false.
        return _accessToken?.let { a -> _refreshToken?.let { r -> BearerTokens(a, r.toString()) } }
    }

    internal suspend fun <TReq, TRes> callRoute(using: HttpClient, route: ApiRoute<TReq, TRes>, body: TReq, wasInternal: Boolean = false): Either<ErrorResponse, TRes> {
        try {
            // With no server set, kotlin.error throws IllegalStateException, which the general
            // branch below returns as an error.
            return route.call(IClient.Default(using, _server ?: kotlin.error("No server URL set.")), body)
        } catch(e: CancellationException) {
            println("Coroutine calling ${route.verb} ${route.pattern} was cancelled.")
            return error(ErrorResponse("Coroutine calling ${route.verb} ${route.pattern} was cancelled."))
        } catch(e: Exception) {
            println("Call to ${route.pattern} ran into an exception: ${e.message} (${e::class.simpleName})")
            return error(ErrorResponse(e.message ?: "Unknown error."))
        }
    }

    suspend fun <TReq, TRes> callRoute(route: ApiRoute<TReq, TRes>, body: TReq): Either<ErrorResponse, TRes>
        = callRoute(_client, route, body)

    fun onLogin(tokens: TokenResponse) {
        _refreshToken = tokens.refresh
        _accessToken = tokens.access

        // Only the refresh token is persisted.
        _refAcc.save(tokens.refresh)
    }

    fun onSelectServer(server: String) {
        _server = server
        _serverAcc.save(server)
    }

    fun onLogout() {
        _refAcc.erase()

        _refreshToken = null
        _accessToken = null
    }

    fun onClearServer() {
        _server = null
        _serverAcc.erase()
    }

    fun isAuthenticated() = get_bearer() != null

    val server: String?
        get() = _server

    /**
     * Calling this forces the object's initialization to run.
     */
    fun forceGloballyInitialized() {}

    fun shutdown() { _authClient.close(); _client.close() }
}
