/*
 * Fetches a connector and creates an API key for it over HTTP. Each request carries the access
 * token as a bearer header, and any non-2xx status fails with an IOException naming the code and
 * message.
 */
package com.velvenia.config

import com.velvenia.authentication.AccessToken
import com.velvenia.environment.Uris
import com.velvenia.json.Json
import com.velvenia.utils.json.JsonUtils
import java.io.IOException
import okhttp3.Request

/**
 * The setup's calls to the REST API, made with the device code's access token.
 */
class AuthenticatedSetup(private val uris: Uris, private val accessToken: AccessToken) {

    data class ApiKeyCreated(val apiKeyId: String, val apiKey: String)

    /**
     * A JSON null response makes fromJson return null, and that null becomes the IOException.
     */
    fun getConnector(connectorId: String): Connector =
        MOSHI.adapter(Connector::class.java).fromJson(send(Request.Builder().url(uris.getConnectorUri(connectorId).toString())))
            ?: throw IOException("Empty connector response")

    /**
     * The key is scoped to the connector's domain.
     */
    fun createApiKey(connector: Connector): ApiKeyCreated {
        val body = JsonUtils.toGson(send(Request.Builder().url(uris.apiCreationUri.toString())
            .post(CreateApiKey(connector.domain, "connector").toJsonRequestBody())))
        return ApiKeyCreated(Json.get(body, "apiKeyId", String::class.java), Json.get(body, "apiKey", String::class.java))
    }

    private fun send(request: Request.Builder): String =
        OK_HTTP_CLIENT.newCall(request.header("Authorization", "Bearer ${accessToken.value}").build()).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} ${it.message}")
            // use closes the response after reading, and a response from execute has a non-null
            // body.
            it.body!!.string()
        }
}
