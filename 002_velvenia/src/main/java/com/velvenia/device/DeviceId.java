package com.velvenia.device;

/**
 * The cloud's id of a device; in JSON {"id": "..."}.
 */
public record DeviceId(String id) {}
