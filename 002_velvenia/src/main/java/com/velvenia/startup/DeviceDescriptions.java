package com.velvenia.startup;

import com.velvenia.service.Service;

/**
 * Plain stand-in: the connector starts and stops this service, and no job runs through it, so
 * it does nothing.
 */
public class DeviceDescriptions implements Service {
    @Override
    public void run() {}
}
