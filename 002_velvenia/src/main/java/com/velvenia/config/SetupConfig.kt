/*
 * Runs the setup command: it exchanges a device code for a bearer token and reads the connectorId
 * from it. It then fetches that connector, creates an API key for it and saves a Config with a
 * fresh machine id. Each step needs the result of the one before. Any failure prints a message and
 * exits with status 1.
 */
package com.velvenia.config

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.prompt
import com.squareup.moshi.Moshi
import com.velvenia.authentication.AuthenticationUtilsInner
import com.velvenia.environment.OsEnvironmentState
import com.velvenia.environment.Uris
import java.util.UUID
import kotlin.system.exitProcess
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

val MOSHI: Moshi = Moshi.Builder().build()

val OK_HTTP_CLIENT = OkHttpClient()

val JSON: MediaType = "application/json".toMediaType()

/**
 * Reified T picks the Moshi adapter from the receiver's static type, and the text is sent as
 * application/json.
 */
inline fun <reified T> T.toJsonRequestBody(): RequestBody = MOSHI.adapter(T::class.java).toJson(this).toRequestBody(JSON)

class SetupConfig : CliktCommand(name = "setup") {

    val deviceCode: String by option().prompt()
    // Stays null when the option is not passed; it selects the Uris here and is saved unchanged in
    // Config.
    val velveniaEnvironment: String? by option()

    override fun run() {
        val uris = Uris(velveniaEnvironment)
        val authClient = AuthenticationUtilsInner(uris)

        val bearerToken = try {
            authClient.requestBearerToken(DeviceTokenClaim(deviceCode))
        } catch (e: Exception) {
            echo("Failed to authenticate with device code: ${e.message}")
            exitProcess(1)
        }

        // A token without connectorId ends setup before any authenticated call is made.
        val connectorId = bearerToken.extraData["connectorId"] ?: run {
            echo("Failed to retrieve connectorId from token.")
            exitProcess(1)
        }

        val authenticatedSetup = AuthenticatedSetup(uris, bearerToken.accessToken)

        val connector = try {
            authenticatedSetup.getConnector(connectorId)
        } catch (e: Exception) {
            echo("Couldn't find connector with id $connectorId: ${e.message}")
            exitProcess(1)
        }

        val apiKey = try {
            authenticatedSetup.createApiKey(connector)
        } catch (e: Exception) {
            echo("Failed to create API key: ${e.message}")
            exitProcess(1)
        }

        // Every run generates a new random machine id.
        val machineId = UUID.randomUUID().toString()

        try {
            // Saving comes last, so a failure here leaves the API key that was just created
            // unsaved.
            OsEnvironmentState.PROVIDER.setConfig(Config(machineId, connectorId,
                    apiKey.apiKeyId, apiKey.apiKey, velveniaEnvironment))
        } catch (e: Exception) {
            echo("Failed to save configuration: ${e.message}")
            echo("Maybe you need to run this as root?")
            exitProcess(1)
        }

        echo("Connector successfully setup.")
    }

}
