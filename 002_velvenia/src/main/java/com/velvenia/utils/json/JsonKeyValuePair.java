/*
 * Builds named JSON values for log entries and objects. kv turns a value, or several nested pairs,
 * into a JsonElement, and concat adds pairs to a copy of an object. When two pairs share a key,
 * the later one wins.
 */
package com.velvenia.utils.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvenia.device.DeviceId;
import com.velvenia.json.Json;

import java.net.URI;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * One named value of a log entry or JSON object.
 */
public record JsonKeyValuePair(String key, JsonElement value) {

    public static JsonKeyValuePair kv(String key, @Nullable Object value) {
        return new JsonKeyValuePair(key, Json.fromObject(value));
    }

    /**
     * With two or more nested pairs, as in kv("device", kv("id", a), kv("ok", b)), they become one
     * object under "device". A single pair argument matches kv(String, Object) instead, because
     * Java prefers the overload that needs no varargs.
     */
    public static JsonKeyValuePair kv(String key, JsonKeyValuePair... nested) {
        return new JsonKeyValuePair(key, toJsonObject(nested));
    }

    public static JsonKeyValuePair kvStrings(String key, Collection<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return new JsonKeyValuePair(key, array);
    }

    public static JsonKeyValuePair kvURIs(String key, Collection<URI> uris) {
        return kvStrings(key, uris.stream().map(URI::toString).toList());
    }

    public static JsonKeyValuePair kvDeviceIds(String key, Collection<DeviceId> deviceIds) {
        return kvStrings(key, deviceIds.stream().map(DeviceId::id).toList());
    }

    public static JsonObject toJsonObject(JsonKeyValuePair... kvs) {
        return concat(new JsonObject(), kvs);
    }

    public static JsonObject concat(JsonObject object, JsonKeyValuePair... kvs) {
        // The caller's object is deep-copied first, so it is never changed.
        JsonObject result = object.deepCopy();
        for (JsonKeyValuePair kv : kvs) {
            // JsonObject.add replaces an existing member with the same key.
            result.add(kv.key, kv.value);
        }
        return result;
    }
}
