/*
 * Turns a list of device settings into physical devices and indexes them for lookup. Settings are
 * grouped by printer URI, and each group becomes one PhysicalDevice: an Envisionware device when
 * the URI scheme is "envisionware-jqe", otherwise a simple printer with an optional scanner. Every
 * device is then indexed under each DeviceId it carries. Both maps are filled once in the
 * constructor, and all lookup methods only read them.
 */
package com.velvenia.device;

import com.velvenia.device.physical.EnvisionwarePhysicalDevice;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.device.physical.SimplePhysicalDevice;
import com.velvenia.envisionware.PrinterFamilyMap;
import com.velvenia.logging.Log;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.PrinterFactory;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.Printer;
import com.velvenia.scanner.Scanner;
import com.velvenia.scanner.ScannerFactory;
import com.velvenia.utils.json.JsonKeyValuePair;
import com.velvenia.utils.json.JsonUtils;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class DevicesImpl implements Devices {
    private static final PrinterFactory PRINTER_FACTORY = new PrinterFactory();
    private final Map<URI, PhysicalDevice> printerUriMap;
    private final Map<DeviceId, PhysicalDevice> idMap;

    public DevicesImpl(final DeviceRegistry deviceRegistry, final List<DeviceSettings> deviceSettings) {
        // The ID map is derived from the values of the URI map, so this line must run before the
        // next one.
        printerUriMap = constructPrinterUriMap(deviceRegistry, deviceSettings);
        idMap = constructIdMap(printerUriMap);
    }

    /**
     * If two devices report the same DeviceId, the entry iterated last wins. HashMap iteration
     * order is unspecified, so which device wins is not fixed.
     */
    private static Map<DeviceId, PhysicalDevice> constructIdMap(final Map<URI, PhysicalDevice> printerUriMap) {
        final Map<DeviceId, PhysicalDevice> idMap = new HashMap<>();
        for (final var entry : printerUriMap.entrySet()) {
            final PhysicalDevice physicalDevice = entry.getValue();
            for (final DeviceId deviceId : physicalDevice.getDeviceIds()) {
                idMap.put(deviceId, physicalDevice);
            }
        }
        return idMap;
    }

    private static Map<URI, PhysicalDevice> constructPrinterUriMap(
            final DeviceRegistry deviceRegistry, final List<DeviceSettings> deviceSettings) {
        final Map<URI, List<DeviceSettings>> devicesByPrinterUri = deviceSettings.stream()
                .filter(device -> {
                    final boolean hasPrinterUri = device.getPrinter().getPrinterUri() != null;
                    if (!hasPrinterUri) {
                        Log.error("device_without_printer_uri", JsonKeyValuePair.kv("deviceId", device.getDeviceId()));
                    }
                    return hasPrinterUri;
                })
                .collect(Collectors.groupingBy(device -> device.getPrinter().getPrinterUri()));
        // Each URI key is unique after grouping, so the unmodifiable map cannot hit duplicate
        // keys. A group for which fromDeviceSettings returns empty leaves its URI with no entry.
        // Later lookups for that URI then yield an empty Optional.
        return devicesByPrinterUri.entrySet().stream()
                .flatMap(entry -> fromDeviceSettings(deviceRegistry, entry.getKey(), entry.getValue())
                        .map(d -> new ImmutablePair<>(entry.getKey(), d))
                        .stream())
                .collect(Collectors.toUnmodifiableMap(ImmutablePair::getLeft, ImmutablePair::getRight));
    }

    private static Optional<PhysicalDevice> fromDeviceSettings(
            final DeviceRegistry deviceRegistry, final URI printerUri, final List<DeviceSettings> deviceSettings) {
        // The set holds every ID in the group, including settings that lack printer families. All
        // of these IDs are attached to the resulting device.
        final Set<DeviceId> deviceIds =
                deviceSettings.stream().map(DeviceSettings::getDeviceId).collect(Collectors.toSet());
        if (printerUri.getScheme().equals("envisionware-jqe")) {
            // Device uses Envisionware LPT-1 printers. Each color/paper/simplex family maps to its own printer uri.
            final HashMap<DeviceId, Map<PaperFormat, Map<Color, Map<Duplex, String>>>> printerFamilyMaps =
                    new HashMap<>();
            // Only settings with a non-null families map contribute to the family map. They are
            // keyed by their own DeviceId, so each ID can route to its own set of printers.
            for (final DeviceSettings settings : deviceSettings) {
                final Map<PaperFormat, Map<Color, Map<Duplex, String>>> printerFamilies =
                        settings.getPrinter().getEnvisionWareLptOnePrinterFamilies();
                if (printerFamilies != null) {
                    printerFamilyMaps.put(settings.getDeviceId(), printerFamilies);
                }
            }
            // if no printer families are known, we can't turn this device into a PhysicalDevice object
            if (printerFamilyMaps.isEmpty()) {
                Log.warn("device_without_envisionware_printer_families",
                        JsonKeyValuePair.kvDeviceIds("deviceIds", deviceIds));
                return Optional.empty();
            }
            return Optional.of(new EnvisionwarePhysicalDevice(
                    PRINTER_FACTORY, deviceIds, printerUri, new PrinterFamilyMap<>(printerFamilyMaps)));
        } else {
            // Simple printer with an optional scanner
            final Optional<URI> scannerUri = getScannerUri(printerUri, deviceSettings);
            // A scanner is created only when at least one setting in the group supplies a scanner
            // URI. Otherwise the device is built with an empty scanner.
            final Optional<Scanner> scanner = scannerUri.map(ScannerFactory::create);
            final Printer printer = PRINTER_FACTORY.create(printerUri);
            return Optional.of(new SimplePhysicalDevice(deviceIds, printerUri, printer, scanner));
        }
    }

    /**
     * Get {@link URI} scan URI from DeviceSettings. Log an error if multiple differing ones are found.
     *
     * @param printerUri The printer URI of the device
     * @param deviceSettings The {@link DeviceSettings} objects corresponding to the device
     * @return Optional containing the scanner URI of the device, or empty Optional if no scanner is found.
     */
    private static Optional<URI> getScannerUri(final URI printerUri, final List<DeviceSettings> deviceSettings) {
        final Set<URI> scannerUris = deviceSettings.stream()
                .flatMap(device -> Optional.ofNullable(device.getScanner())
                        .flatMap(s -> Optional.ofNullable(s.getScannerUri()))
                        .stream())
                .collect(Collectors.toSet());
        // When the group names several distinct scanner URIs, the error is logged but an arbitrary
        // one is still returned. For example, with the set {s1, s2}, either s1 or s2 comes back.
        // An empty set yields an empty Optional.
        return scannerUris.stream().findAny().map(scannerUri -> {
            if (scannerUris.size() >= 2) {
                Log.error(
                        "differing_scanner_uris_for_physical_device",
                        JsonKeyValuePair.kv("deviceSettings", JsonUtils.toGsonTree(deviceSettings.toString())),
                        JsonKeyValuePair.kv("printerUri", printerUri),
                        JsonKeyValuePair.kvURIs("scannerUris", scannerUris));
            }
            return scannerUri;
        });
    }

    @Override
    public Collection<PhysicalDevice> getPhysicalDevices() {
        // The values come from an unmodifiable map, so callers cannot add or remove devices
        // through this collection.
        return printerUriMap.values();
    }

    @Override
    public Optional<PhysicalDevice> getDeviceByPrinterUri(final URI printerUri) {
        return Optional.ofNullable(printerUriMap.get(printerUri));
    }

    @Override
    public Optional<PhysicalDevice> getDeviceById(final DeviceId id) {
        return Optional.ofNullable(idMap.get(id));
    }

    @Override
    public boolean hasPrinterWithId(final DeviceId id) {
        // Returns true for any device found by ID, whether it is Envisionware or simple.
        return getDeviceById(id).isPresent();
    }

    @Override
    public Optional<Scanner> getScannerById(final DeviceId id) {
        // Returns empty both when the ID is unknown and when the device has no scanner.
        return getDeviceById(id).flatMap(PhysicalDevice::getScanner);
    }
}
