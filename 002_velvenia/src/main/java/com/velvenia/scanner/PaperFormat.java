package com.velvenia.scanner;

import com.squareup.moshi.Json;

/**
 * Scanned paper formats, named in JSON as in the device settings ("3x5", "a4", ...).
 */
public enum PaperFormat {
    @Json(name = "3x5") INDEX_CARD_3X5,
    @Json(name = "a4") A4,
    @Json(name = "a5") A5,
    @Json(name = "letter") LETTER
}
