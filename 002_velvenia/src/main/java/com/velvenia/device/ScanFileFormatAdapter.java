/*
 * Maps scan file formats to and from JSON strings and reads names case-insensitively.
 */
package com.velvenia.device;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;
import com.velvenia.scanner.FileFormat;

import java.util.Locale;

class ScanFileFormatAdapter {
    @FromJson
    FileFormat fromJson(String format) {
        // A name matching no constant throws IllegalArgumentException.
        return FileFormat.valueOf(format.toUpperCase(Locale.ROOT));
    }

    @ToJson
    String toJson(FileFormat format) {
        return format.name();
    }
}
