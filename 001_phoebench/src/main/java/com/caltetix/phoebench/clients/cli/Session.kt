package com.caltetix.phoebench.clients.cli

import com.caltetix.phoebench.common.Either
import com.caltetix.phoebench.common.ErrorResponse
import com.caltetix.phoebench.common.Routes
import com.caltetix.phoebench.common.error
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

// The requests of Routes.login and Routes.register; AuthHandlers names them without an import.
@Serializable
data class UserAuthentication(val username: String, val password: String)

@Serializable
data class SignupRequest(val invite: Uuid, val username: String, val password: String)

/**
 * Gets a fresh access token from the saved refresh token, then runs [calls].
 */
fun <T> tryAuthenticated(calls: suspend () -> Either<ErrorResponse, T>): Either<ErrorResponse, T> = runBlocking {
    val refresh = Client._refreshToken ?: return@runBlocking error(ErrorResponse("Not logged in (run the login command first)."))
    Client.callRoute(Client._authClient, Routes.refresh, refresh).bind {
        Client.onLogin(it)
        calls()
    }
}
