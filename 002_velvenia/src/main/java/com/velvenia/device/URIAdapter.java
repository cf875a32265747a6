/*
 * Maps URIs to and from JSON strings, and a malformed string throws IllegalArgumentException when
 * read.
 */
package com.velvenia.device;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.net.URI;

class URIAdapter {
    @FromJson
    URI fromJson(String uri) {
        return URI.create(uri);
    }

    @ToJson
    String toJson(URI uri) {
        return uri.toString();
    }
}
