package com.velvenia.print.tracking;

import com.velvenia.service.Service;

/**
 * Plain stand-in: the connector starts and stops this service, and no job runs through it, so
 * it does nothing.
 */
public class PrinterTrackingService implements Service {
    @Override
    public void run() {}
}
