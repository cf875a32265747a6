/*
 * Converts DeviceId for Moshi through a plain string map.
 */
package com.velvenia.device;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.Map;

class DeviceIdAdapter {
    @FromJson
    DeviceId fromJson(Map<String, String> json) {
        // A missing id key gives a DeviceId whose id is null.
        return new DeviceId(json.get("id"));
    }

    @ToJson
    Map<String, String> toJson(DeviceId deviceId) {
        return Map.of("id", deviceId.id());
    }
}
