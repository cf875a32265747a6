/*
 * Moshi model for a connector, holding only its required domain.
 */
package com.velvenia.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Connector(
    val domain: String,
)
