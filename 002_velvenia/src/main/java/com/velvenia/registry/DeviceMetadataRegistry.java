/*
 * Builds, from the devices event, a map from each device id to its cloud metadata object, then
 * answers per-device flags from that map. Until initializeMetadata runs, every device reads as
 * lacking every flag. The whole map is swapped through a volatile field, so readers see either the
 * old map or the finished new one.
 */
package com.velvenia.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.event.Event;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;

import java.util.HashMap;
import java.util.Map;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

/**
 * The cloud's metadata of each device: the "metadata" object beside its settings in the device
 * list.
 */
@Singleton
public class DeviceMetadataRegistry {
    @Inject
    private DeviceRegistry deviceRegistry;
    /**
     * Starting from an empty map lets lookups made before initialization return false instead of
     * throwing.
     */
    private volatile Map<DeviceId, JsonObject> metadata = Map.of();

    public void initializeMetadata() {
        Map<DeviceId, JsonObject> byId = new HashMap<>();
        Event devicesEvent = deviceRegistry.getDevicesEvent();
        // With no devices event, the map is replaced by an empty one.
        if (devicesEvent != null) {
            for (JsonElement device : devicesEvent.get("devices", JsonArray.class)) {
                JsonObject deviceObject = device.getAsJsonObject();
                DeviceId deviceId = Json.get(deviceObject, "deviceId", DeviceId.class);
                // A device without metadata still gets an entry, an empty object, so all its flags
                // read false. A repeated id keeps the last entry.
                byId.put(deviceId, Json.getOptional(deviceObject, "metadata", JsonObject.class).orElseGet(JsonObject::new));
            }
        }
        metadata = byId;
        Log.info("device_metadata_initialized", kv("devices", byId.size()));
    }

    public boolean supportsAvailablePaperFormats(DeviceId deviceId) {
        JsonObject deviceMetadata = metadata.get(deviceId);
        // Both an unknown device and an absent flag give false.
        return deviceMetadata != null
                && Json.getOptional(deviceMetadata, "supportsAvailablePaperFormats", Boolean.class).orElse(false);
    }
}
