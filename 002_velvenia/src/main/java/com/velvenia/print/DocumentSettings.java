package com.velvenia.print;

import com.google.gson.JsonObject;

/**
 * The optional "settings" object of a submitted document, kept as sent and passed along with the
 * document to preprocessing and request building.
 */
public record DocumentSettings(JsonObject values) {}
