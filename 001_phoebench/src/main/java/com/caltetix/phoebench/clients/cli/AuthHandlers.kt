package com.caltetix.phoebench.clients.cli

import com.caltetix.phoebench.common.EmptyRequest
import com.caltetix.phoebench.common.Either
import com.caltetix.phoebench.common.ErrorResponse
import com.caltetix.phoebench.common.HomeResponse
import com.caltetix.phoebench.common.Routes
import com.caltetix.phoebench.common.error
import com.caltetix.phoebench.common.value
import kotlinx.coroutines.runBlocking
import kotlin.uuid.Uuid

object AuthHandlers {
    /**
     * Prompt for a server url and handshake.
     *
     * @param server Optional url parameter.
     * @see Client.onSelectServer
     * @see Client.onClearServer
     * @see Routes.handshake
     * @see maybePrompt
     */
    fun serverPrompt(server: String?): Either<ErrorResponse, Unit> {
        // Any value given here is passed straight through unchanged.
        val useServer = maybePrompt(server, "server", maybeDuplicate = false) { it }

        // This must run before the handshake because callRoute reads the stored server URL. It
        // also persists the URL at once.
        Client.onSelectServer(useServer)

        return runBlocking {
            when(val ans = Client.callRoute(Routes.handshake, EmptyRequest())) {
                is Either.Error -> error(ans.errorData)
                is Either.Value -> {
                    val version = ans.value.version
                    // The version check is an exact string match against "1.0.0", so any other
                    // server version is rejected. The server just saved is then erased so it is
                    // not reused on the next run.
                    if(version != "1.0.0") {
                        Client.onClearServer()

                        error(ErrorResponse("Mismatched protocol version (server: $version, client: 1.0.0)"))
                    }
                    else value(Unit)
                }
            }
        }
    }

    /**
     * Prompt the user for a server URL, username and password to perform a login.
     *
     * @param server Optional server URL argument to select the server to log into.
     * @param user Optional username argument.
     * @param pass Optional password argument.
     *
     * @see Client.onSelectServer
     * @see Client.onLogin
     * @see Routes.handshake
     * @see Routes.login
     * @see maybePrompt
     */
    fun loginPrompt(server: String?, user: String?, pass: String?): Either<ErrorResponse, Unit> = runBlocking {
        val useServer = maybePrompt(server, "server base", maybeDuplicate = false) { it }
        val useUser = maybePrompt(user, "username", maybeDuplicate = true) { it }
        // With echo off, the password is not shown while it is typed.
        val usePass = maybePrompt(pass, "password", maybeDuplicate = true, echo = false) { it }

        // The server is set and saved before the handshake so both calls below target it.
        Client.onSelectServer(useServer)

        when (val handshake = Client.callRoute(Routes.handshake, EmptyRequest())) {
            is Either.Error -> error(handshake.errorData)
            is Either.Value -> {
                val version = handshake.value.version
                // On a mismatch the login request is never sent.
                if(version != "1.0.0"){
                    Client.onClearServer()
                    error(ErrorResponse("Mismatched protocol version (server: $version, client: 1.0.0)"))
                } else {
                    // Login goes through the client without the Auth plugin, since no bearer
                    // tokens exist yet.
                    when(val ans = Client.callRoute(
                        Client._authClient, Routes.login,
                        UserAuthentication(useUser, usePass)
                    )) {
                        is Either.Error -> error(ans.errorData)
                        is Either.Value -> {
                            // The tokens are stored only after a successful login, so a failed
                            // login leaves any earlier session untouched.
                            Client.onLogin(ans.value)
                            value(Unit)
                        }
                    }
                }
            }
        }
    }

    /**
     * Prints the logged-in user's overview: own projects and publicly accessible projects.
     */
    private fun fmtHome(it: HomeResponse) {
        println("Logged in as ${it.username}${if(it.isAdmin) " (admin)" else ""}.")
        // A projectLimit of -1 prints as ∞. For example, 2 projects with a limit of 5 prints
        // "(2/5)".
        println("Your projects (${it.ownProjects.size}/${if(it.projectLimit == -1) "\u221e" else it.projectLimit}):")
        it.ownProjects.forEach { p ->
            println("  [${p.id}] ${p.name} (${if(p.isPublic) "public" else "private"} project)")
        }
        if(it.publicProjects.isNotEmpty()) {
            println("\nPublicly accessible projects:")
            it.publicProjects.forEach { p ->
                println("  [${p.id}] ${p.name} by ${p.owner.name}")
            }
        } else {
            println("\nNo publicly accessible projects.")
        }
    }

    /**
     * Perform a login and handle success or failure.
     *
     * @param server Optional server URL argument to select the server to log into.
     * @param user Optional username argument.
     * @param pass Optional password argument.
     *
     * @see loginPrompt For the actual login logic.
     */
    fun tryLogin(server: String?, user: String?, pass: String?) { runBlocking {
        when (val ans = loginPrompt(server, user, pass)) {
            is Either.Error -> println("Failed to log in: ${ans.errorData.msg}")
            is Either.Value -> println("Successfully logged in!")
        }
    } }

    /**
     * Register an account with a server.
     *
     * @param server Optional server URL argument.
     * @param invite Optional invite code.
     * @param user Optional username argument.
     * @param pass Optional password argument, will be asked twice.
     *
     * @see Routes.register
     * @see Client.onLogin
     */
    fun tryRegister(server: String?, invite: Uuid?, user: String?, pass: String?) { runBlocking {
        val useServer = maybePrompt(server, "server base", maybeDuplicate = false) { it }
        val useInvite = maybePromptUUID(invite, "invite", maybeDuplicate = false)
        val useUser = maybePrompt(user, "username", maybeDuplicate = true) { it }
        val usePass = maybeCheckedPrompt(pass, "password", maybeDuplicate = true, echo = false) { it }

        Client.onSelectServer(useServer)

        // Unlike loginPrompt, no handshake or version check happens before registering.
        when(val ans = Client.callRoute(Client._authClient, Routes.register, SignupRequest(useInvite, useUser, usePass))) {
            is Either.Error -> println("Failed to register account: ${ans.errorData.msg}")
            is Either.Value -> {
                println("Successfully registered!")
                // Registration returns tokens, so the user is logged in right after signing up.
                Client.onLogin(ans.value)
            }
        }
    } }
}
