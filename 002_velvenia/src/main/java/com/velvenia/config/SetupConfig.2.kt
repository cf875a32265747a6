package com.velvenia.config

import com.squareup.moshi.Moshi
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

val MOSHI: Moshi = Moshi.Builder().build()

/**
 * One shared client lets all requests reuse its connection pool.
 */
val OK_HTTP_CLIENT = OkHttpClient()

val JSON: MediaType = "application/json".toMediaType()

/**
 * The adapter comes from the compile-time type T, not the runtime class.
 */
inline fun <reified T> T.toJsonRequestBody(): RequestBody = MOSHI.adapter(T::class.java).toJson(this).toRequestBody(JSON)
