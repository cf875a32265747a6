/*
 * Converts CreateApiKey to and from JSON for Moshi, using one String adapter for both scope and
 * role. fromJson accepts the two keys in any order and skips unknown ones. It checks for missing
 * fields only after endObject. toJson always writes scope first, then role.
 */
package com.velvenia.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CreateApiKeyJsonAdapter(moshi: Moshi) : JsonAdapter<CreateApiKey>() {

    private val options: JsonReader.Options = JsonReader.Options.of("scope", "role")

    /**
     * Shared by both properties, since each is a non-null string.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "scope")

    /**
     * Capacity 34 is 21 prefix characters, 12 for CreateApiKey and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("CreateApiKey").append(')')
    }

    override fun fromJson(reader: JsonReader): CreateApiKey {
        var scope: String? = null
        var role: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Indexes follow the options order, 0 for scope and 1 for role, while -1 marks any
            // other key; a repeated key keeps its last value.
            when (reader.selectName(options)) {
                0 -> scope = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("scope", "scope", reader)
                1 -> role = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("role", "role", reader)
                -1 -> {
                    // Unknown property: skip both name and value
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Scope is checked before role, so an object lacking both reports scope.
        return CreateApiKey(
            scope = scope ?: throw Util.missingProperty("scope", "scope", reader),
            role = role ?: throw Util.missingProperty("role", "role", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: CreateApiKey?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("scope")
        stringAdapter.toJson(writer, value_.scope)
        writer.name("role")
        stringAdapter.toJson(writer, value_.role)
        writer.endObject()
    }
}
