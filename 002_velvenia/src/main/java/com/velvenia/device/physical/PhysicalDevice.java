package com.velvenia.device.physical;

import com.velvenia.device.DeviceId;
import com.velvenia.print.Document;
import com.velvenia.print.models.Printer;
import com.velvenia.scanner.Scanner;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

/**
 * One machine on site, shared by the cloud devices whose settings name its printer URI.
 */
public interface PhysicalDevice {
    Set<DeviceId> getDeviceIds();

    URI getPrinterUri();

    /**
     * The printer that prints the document, empty when this device has none for it.
     */
    Optional<Printer> getPrinterForDocument(Document document);

    Optional<Scanner> getScanner();
}
