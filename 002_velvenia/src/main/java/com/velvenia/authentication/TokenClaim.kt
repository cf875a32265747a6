package com.velvenia.authentication

import com.google.gson.JsonObject

/**
 * What a token is asked for with: the grant type and the fields sent beside it.
 */
interface TokenClaim {
    val grantType: String

    fun toJson(): JsonObject
}
