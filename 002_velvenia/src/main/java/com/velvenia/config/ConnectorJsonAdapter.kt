/*
 * Converts Connector to and from JSON for Moshi, passing the domain value through a String
 * adapter. fromJson reads the keys first and checks for a missing domain only after the object
 * closes. toJson always writes exactly one field.
 */
package com.velvenia.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ConnectorJsonAdapter(moshi: Moshi) : JsonAdapter<Connector>() {

    private val options: JsonReader.Options = JsonReader.Options.of("domain")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "domain")

    /**
     * Capacity 31 fits the result: 21 characters for the prefix, 9 for Connector and 1 for the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("Connector").append(')')
    }

    override fun fromJson(reader: JsonReader): Connector {
        var domain: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // selectName gives 0 for domain and -1 for any key not in options; a repeated
                // domain keeps the last value, and an explicit JSON null throws at once.
                0 -> domain = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("domain", "domain", reader)
                -1 -> {
                    // Unknown property: skip both name and value
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing domain is only reported here, after every key has been consumed.
        return Connector(
            domain = domain ?: throw Util.missingProperty("domain", "domain", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Connector?) {
        // Null is refused here rather than written as JSON null; nullSafe() is the wrapper for
        // nullable use.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("domain")
        stringAdapter.toJson(writer, value_.domain)
        writer.endObject()
    }

}
