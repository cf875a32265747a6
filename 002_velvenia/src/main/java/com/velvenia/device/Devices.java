/*
 * A read-only view of the fetched devices, looked up by printer URI or cloud device id, where an
 * Optional lookup that finds nothing returns empty.
 */
package com.velvenia.device;

import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.scanner.Scanner;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;

public interface Devices {
    Collection<PhysicalDevice> getPhysicalDevices();

    Optional<PhysicalDevice> getDeviceByPrinterUri(URI printerUri);

    Optional<PhysicalDevice> getDeviceById(DeviceId id);

    boolean hasPrinterWithId(DeviceId id);

    Optional<Scanner> getScannerById(DeviceId id);
}
