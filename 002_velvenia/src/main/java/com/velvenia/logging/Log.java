/*
 * Each call builds one JSON object with time, level, event and the given fields, adds a stack
 * trace when a throwable is passed, and prints the object as one line. debug is the exception: it
 * takes a format string and arguments instead of key/value pairs, and logs no fields.
 */
package com.velvenia.logging;

import com.google.gson.JsonObject;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;

/**
 * Structured logging: every entry is one JSON line on standard output, with the message as
 * "event" and the key/value pairs given.
 */
public class Log {
    private Log() {}

    public static void debug(String format, Object... args) {
        // The message is formatted eagerly, so a bad format string throws here instead of being
        // logged.
        write("DEBUG", null, format.formatted(args), new JsonObject());
    }

    public static void info(String message, JsonKeyValuePair... kvs) {
        write("INFO", null, message, JsonKeyValuePair.toJsonObject(kvs));
    }

    public static void info(String message, JsonObject fields) {
        write("INFO", null, message, fields);
    }

    public static void info(Throwable e, String message, JsonKeyValuePair... kvs) {
        write("INFO", e, message, JsonKeyValuePair.toJsonObject(kvs));
    }

    public static void warn(String message, JsonKeyValuePair... kvs) {
        write("WARN", null, message, JsonKeyValuePair.toJsonObject(kvs));
    }

    public static void warn(Throwable e, String message, JsonKeyValuePair... kvs) {
        write("WARN", e, message, JsonKeyValuePair.toJsonObject(kvs));
    }

    public static void error(String message, JsonKeyValuePair... kvs) {
        write("ERROR", null, message, JsonKeyValuePair.toJsonObject(kvs));
    }

    public static void error(Throwable e, String message, JsonKeyValuePair... kvs) {
        write("ERROR", e, message, JsonKeyValuePair.toJsonObject(kvs));
    }

    public static void error(Throwable e, String message, JsonObject fields) {
        write("ERROR", e, message, fields);
    }

    private static void write(String level, Throwable e, String message, JsonObject fields) {
        JsonObject entry = new JsonObject();
        entry.addProperty("time", Instant.now().toString());
        entry.addProperty("level", level);
        entry.addProperty("event", message);
        // Fields are added after the fixed keys, so a field named time, level or event replaces
        // the fixed value.
        fields.entrySet().forEach(field -> entry.add(field.getKey(), field.getValue()));
        if (e != null) {
            StringWriter trace = new StringWriter();
            // The whole trace, causes included, goes into one string field; JSON escapes its
            // newlines, so the entry stays on one line.
            e.printStackTrace(new PrintWriter(trace));
            entry.addProperty("exception", trace.toString());
        }
        // Printing under the System.out lock writes each entry whole before another thread's entry
        // starts.
        synchronized (System.out) {
            System.out.println(entry);
        }
    }
}
