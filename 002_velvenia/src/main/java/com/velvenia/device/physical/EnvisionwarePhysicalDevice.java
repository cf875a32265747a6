package com.velvenia.device.physical;

import com.velvenia.device.DeviceId;
import com.velvenia.envisionware.PrinterFamilyMap;
import com.velvenia.print.Document;
import com.velvenia.print.PrinterFactory;
import com.velvenia.print.models.Printer;
import com.velvenia.scanner.Scanner;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An Envisionware device (printer URI scheme envisionware-jqe): each device id has a family of
 * printers, one per paper format, color and duplex combination, and a document goes to the one
 * matching it. It has no scanner.
 */
public class EnvisionwarePhysicalDevice implements PhysicalDevice {
    private final PrinterFactory printerFactory;
    private final Set<DeviceId> deviceIds;
    private final URI printerUri;
    private final PrinterFamilyMap<DeviceId> printerFamilies;
    /**
     * One Printer per family URI, so capabilities are cached per printer.
     */
    private final Map<String, Printer> printers = new ConcurrentHashMap<>();

    public EnvisionwarePhysicalDevice(PrinterFactory printerFactory, Set<DeviceId> deviceIds, URI printerUri,
            PrinterFamilyMap<DeviceId> printerFamilies) {
        this.printerFactory = printerFactory;
        this.deviceIds = Set.copyOf(deviceIds);
        this.printerUri = printerUri;
        this.printerFamilies = printerFamilies;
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
        return printerFamilies
                .getPrinterUri(document.deviceId(), document.paperFormat(), document.color(), document.duplex())
                .map(uri -> printers.computeIfAbsent(uri, key -> printerFactory.create(URI.create(key))));
    }

    @Override
    public Optional<Scanner> getScanner() {
        return Optional.empty();
    }
}
