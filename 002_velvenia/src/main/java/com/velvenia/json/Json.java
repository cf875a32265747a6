/*
 * Holds the shared Gson setup and helpers for reading typed values out of a JsonObject and for
 * building one fluently. Instant is the only custom type, handled by the adapter in GSON. get
 * requires its key, while getOptional treats an absent key and JSON null alike as empty. The
 * Builder turns every value into a JsonElement through fromObject.
 */
package com.velvenia.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.time.Instant;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class Json {
    /**
     * Instants are read and written as ISO-8601 strings.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {
                @Override
                public void write(JsonWriter out, Instant value) throws IOException {
                    // A null Instant is written as JSON null instead of failing on toString.
                    out.value(value == null ? null : value.toString());
                }

                @Override
                public Instant read(JsonReader in) throws IOException {
                    // Expects a string in the form Instant.toString writes; a JSON null here makes
                    // nextString throw.
                    return Instant.parse(in.nextString());
                }
            })
            .create();

    private Json() {}

    public static Builder builder() {
        return new Builder();
    }

    public static JsonElement fromObject(@Nullable Object value) {
        // Null becomes JsonNull, so append writes an explicit null instead of leaving the key out.
        if (value == null) return JsonNull.INSTANCE;
        // An element is returned as the same object, not a copy, so later changes to it show up in
        // the built object.
        if (value instanceof JsonElement element) return element;
        return GSON.toJsonTree(value);
    }

    /**
     * Throws when the key is missing.
     */
    public static <T> T get(JsonObject object, String key, Class<T> type) {
        JsonElement element = object.get(key);
        // A key present with a JSON null value counts as missing.
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("Missing JSON key: " + key);
        }
        return GSON.fromJson(element, type);
    }

    public static <T> Optional<T> getOptional(JsonObject object, String key, Class<T> type) {
        return getOptional(object, key, (Type) type);
    }

    /**
     * Taking a Type lets callers read generic targets such as a list type built with TypeToken.
     */
    public static <T> Optional<T> getOptional(JsonObject object, String key, Type type) {
        return Optional.ofNullable(object.get(key))
                .filter(element -> !element.isJsonNull())
                .map(element -> GSON.fromJson(element, type));
    }

    public static class Builder {
        private final JsonObject object = new JsonObject();

        public Builder append(String key, @Nullable Object value) {
            object.add(key, fromObject(value));
            return this;
        }

        public Builder appendIfPresent(String key, @Nullable Object value) {
            return value == null ? this : append(key, value);
        }

        public Builder addAll(JsonObject other) {
            // Entries are added by reference, and any key already appended is overwritten.
            other.entrySet().forEach(entry -> object.add(entry.getKey(), entry.getValue()));
            return this;
        }

        public JsonObject build() {
            // Returns the builder's own object, so anything appended after build also changes the
            // returned object.
            return object;
        }
    }
}
