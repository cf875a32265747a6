/*
 * Fetches this connector's devices by publishing a request event and blocking until the DEVICES
 * answer arrives. It then replaces the device view, the settings lookup by id and the raw event,
 * one field after another. Readers get whatever was last written, and before the first fetch the
 * view is empty and every settings lookup fails.
 */
package com.velvenia.device;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.logging.Log;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

/**
 * Holds the devices of this connector, as the cloud lists them.
 */
@Singleton
public class DeviceRegistry {
    @Inject
    private EventService eventService;
    /**
     * Starts empty, so getDevices never returns null before the first fetch.
     */
    private volatile Devices devices = new DevicesImpl(this, List.of());
    private volatile Map<DeviceId, DeviceSettings> settingsById = Map.of();
    private volatile Event devicesEvent;

    public void fetchDevices() {
        // blockingGet holds the calling thread until the answer arrives.
        Event event = eventService.publishForResponse(
                ProducedEventName.GET_CONNECTOR_DEVICES,
                ConsumedEventName.DEVICES,
                new JsonObject()
        ).blockingGet();
        List<DeviceSettings> deviceSettings = DeviceSettings.fromListEvent(event);
        // For a duplicate device id the later settings win: two entries for id A keep the second.
        settingsById = deviceSettings.stream()
                .collect(Collectors.toMap(DeviceSettings::getDeviceId, Function.identity(), (first, second) -> second));
        // Each field is volatile and replaced whole, so a reader sees either the previous object
        // or the new one.
        devices = new DevicesImpl(this, deviceSettings);
        devicesEvent = event;
        Log.info("devices_fetched",
                kv("devices", deviceSettings.size()),
                kv("physicalDevices", devices.getPhysicalDevices().size()));
    }

    public Devices getDevices() {
        return devices;
    }

    public DeviceSettings getDeviceSettings(DeviceId deviceId) {
        DeviceSettings settings = settingsById.get(deviceId);
        // An unknown id throws instead of returning null, and before the first fetch every id is
        // unknown.
        if (settings == null) throw new NoSuchElementException("Unknown device " + deviceId.id());
        return settings;
    }

    /**
     * The DEVICES event the devices were read from, or null before the first fetch.
     */
    public Event getDevicesEvent() {
        return devicesEvent;
    }
}
