package com.velvenia.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvenia.json.Json;

public class JsonUtils {
    private JsonUtils() {}

    public static JsonObject toGson(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public static JsonObject fromJsonString(String json) {
        return toGson(json);
    }

    /**
     * The object as a JSON tree; a string stays a JSON string.
     */
    public static JsonElement toGsonTree(Object object) {
        return Json.fromObject(object);
    }
}
