/*
 * Moshi model with two required strings, scope and role.
 */
package com.velvenia.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateApiKey(
    val scope: String,
    val role: String,
)
