/*
 * Holds fixed device ids, a printer URI, a printer and an optional scanner, all set once in the
 * constructor.
 */
package com.velvenia.device.physical;

import com.velvenia.device.DeviceId;
import com.velvenia.print.Document;
import com.velvenia.print.models.Printer;
import com.velvenia.scanner.Scanner;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

/**
 * A printer, maybe with a scanner, that prints every document sent to it.
 */
public class SimplePhysicalDevice implements PhysicalDevice {
    private final Set<DeviceId> deviceIds;
    private final URI printerUri;
    private final Printer printer;
    private final Optional<Scanner> scanner;

    public SimplePhysicalDevice(Set<DeviceId> deviceIds, URI printerUri, Printer printer, Optional<Scanner> scanner) {
        // The ids are copied into an immutable set, so later changes to the caller's set do not
        // reach this device, and a null id makes copyOf throw.
        this.deviceIds = Set.copyOf(deviceIds);
        this.printerUri = printerUri;
        this.printer = printer;
        this.scanner = scanner;
    }

    @Override
    public Set<DeviceId> getDeviceIds() {
        return deviceIds;
    }

    @Override
    public URI getPrinterUri() {
        return printerUri;
    }

    @Override
    public Optional<Printer> getPrinterForDocument(Document document) {
        // The document is not examined, so this never returns empty.
        return Optional.of(printer);
    }

    @Override
    public Optional<Scanner> getScanner() {
        return scanner;
    }
}
