/*
 * Models one socket message and converts it to and from JSON. create gives each new event a random
 * UUID and, when it answers another event, copies that event's id into responseTo. fromJson treats
 * a missing body as an empty object and a missing responseTo as null.
 */
package com.velvenia.event;

import com.google.gson.JsonObject;
import com.velvenia.json.Json;
import com.velvenia.utils.json.JsonUtils;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * One message of the socket: {"id", "name", "body", "responseTo"}, where responseTo names the
 * event an answer answers.
 */
public class Event {
    private final String id;
    private final String name;
    private final JsonObject body;
    private final @Nullable String responseTo;

    public Event(String id, String name, JsonObject body, @Nullable String responseTo) {
        this.id = id;
        this.name = name;
        this.body = body;
        this.responseTo = responseTo;
    }

    public static Event create(EventName name, JsonObject body, @Nullable Event responseTo) {
        return new Event(UUID.randomUUID().toString(), name.eventName(), body,
                responseTo == null ? null : responseTo.getId());
    }

    public static Event fromJson(String json) {
        JsonObject object = JsonUtils.toGson(json);
        return new Event(
                Json.get(object, "id", String.class),
                Json.get(object, "name", String.class),
                Json.getOptional(object, "body", JsonObject.class).orElseGet(JsonObject::new),
                Json.getOptional(object, "responseTo", String.class).orElse(null));
    }

    /**
     * responseTo is written only when set, so an event that answers nothing has no responseTo key
     * and reads back as null.
     */
    public String toJson() {
        return Json.builder()
                .append("id", id)
                .append("name", name)
                .append("body", body)
                .appendIfPresent("responseTo", responseTo)
                .build()
                .toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the object itself, not a copy, so changes to it show up in toJson.
     */
    public JsonObject getBody() {
        return body;
    }

    public @Nullable String getResponseTo() {
        return responseTo;
    }

    public <T> T get(String key, Class<T> type) {
        return Json.get(body, key, type);
    }
}
