/*
 * A token claim of grant type api_key that sends the key as its api_key field.
 */
package com.velvenia.authentication

import com.google.gson.JsonObject

data class ApiKeyBearerTokenClaim(val apiKey: String) : TokenClaim {
    override val grantType: String get() = "api_key"

    override fun toJson(): JsonObject = JsonObject().apply {
        addProperty("api_key", apiKey)
    }
}
