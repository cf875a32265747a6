package com.velvenia.config

import com.google.gson.JsonObject
import com.velvenia.authentication.TokenClaim

data class DeviceTokenClaim(val deviceCode: String) : TokenClaim {
    /**
     * The password grant matches the username and password properties sent by toJson.
     */
    override val grantType: String get() = "password"

    // The device code is sent as the password with a placeholder username
    override fun toJson(): JsonObject = JsonObject().apply {
        addProperty("username", "@")
        addProperty("password", deviceCode)
    }
}
