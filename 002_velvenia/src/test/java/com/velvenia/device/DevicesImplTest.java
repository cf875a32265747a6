/*
 * Checks how DevicesImpl groups the settings of a device list into physical devices keyed by
 * printer URI, which entries it leaves out, and how DeviceSettings.fromEvent reads a single
 * device. Each test builds its input with the devices helper. The helper wraps a JSON array in a
 * list event and pairs the parsed settings with a fresh DeviceRegistry, so no state carries over
 * between tests.
 */
package com.velvenia.device;

import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.Event;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DevicesImplTest {
    private static Devices devices(String devicesJson) {
        // The array is placed under body.devices, the shape fromListEvent is given here; the event
        // id and name are the same for every test.
        Event event = Event.fromJson("{\"id\": \"1\", \"name\": \"DEVICES\", \"body\": {\"devices\": " + devicesJson + "}}");
        return new DevicesImpl(new DeviceRegistry(), DeviceSettings.fromListEvent(event));
    }

    private static DeviceId id(String id) {
        return new DeviceId(id);
    }

    @Test
    void idsSharingOnePrinterUriMakeOnePhysicalDevice() {
        // Ids a and b share one printer URI and c has another (port 9), so three ids make two
        // physical devices; only a lists a scanner.
        Devices devices = devices("""
                [{"deviceId": {"id": "a"}, "printer": {"printerUri": "ipp://localhost:8631/ipp/print"},
                  "scanner": {"scannerUri": "ipp://localhost:8631/ipp/scan"}},
                 {"deviceId": {"id": "b"}, "printer": {"printerUri": "ipp://localhost:8631/ipp/print"}},
                 {"deviceId": {"id": "c"}, "printer": {"printerUri": "ipp://localhost:9/ipp/print"}}]""");

        assertEquals(2, devices.getPhysicalDevices().size());
        PhysicalDevice shared = devices.getDeviceByPrinterUri(URI.create("ipp://localhost:8631/ipp/print")).orElseThrow();
        assertEquals(Set.of(id("a"), id("b")), shared.getDeviceIds());
        // Looking up id b gives the same physical device that the lookup by the shared printer URI
        // found.
        assertEquals(shared, devices.getDeviceById(id("b")).orElseThrow());
        assertTrue(devices.hasPrinterWithId(id("c")));
        assertFalse(devices.hasPrinterWithId(id("unknown")));
        // The scanner of one id serves every id of the physical device; a device without one has none.
        assertEquals(URI.create("ipp://localhost:8631/ipp/scan"), devices.getScannerById(id("b")).orElseThrow().scannerUri());
        assertTrue(devices.getScannerById(id("c")).isEmpty());
    }

    @Test
    void devicesWithoutPrinterUriOrEnvisionwareFamiliesAreLeftOut() {
        // Of the three entries only jqe is kept. no-uri has no printerUri, and jqe-bare has the
        // envisionware-jqe scheme but no envisionWareLptOnePrinterFamilies, while jqe has both.
        Devices devices = devices("""
                [{"deviceId": {"id": "no-uri"}, "printer": {}},
                 {"deviceId": {"id": "jqe-bare"}, "printer": {"printerUri": "envisionware-jqe://bare"}},
                 {"deviceId": {"id": "jqe"}, "printer": {"printerUri": "envisionware-jqe://queue",
                   "envisionWareLptOnePrinterFamilies": {"a4": {"color": {"simplex": "ipp://localhost:8631/ipp/print"}}}}}]""");

        assertEquals(1, devices.getPhysicalDevices().size());
        assertFalse(devices.hasPrinterWithId(id("no-uri")));
        assertFalse(devices.hasPrinterWithId(id("jqe-bare")));
        assertTrue(devices.hasPrinterWithId(id("jqe")));
    }

    @Test
    void differingScannerUrisStillGiveTheDeviceOneOfThem() {
        // Both ids share one printer but name different scanners; the test leaves open which
        // scanner wins and requires only that both ids get the same one.
        Devices devices = devices("""
                [{"deviceId": {"id": "a"}, "printer": {"printerUri": "ipp://p/print"}, "scanner": {"scannerUri": "ipp://p/scan1"}},
                 {"deviceId": {"id": "b"}, "printer": {"printerUri": "ipp://p/print"}, "scanner": {"scannerUri": "ipp://p/scan2"}}]""");

        URI scanner = devices.getScannerById(id("a")).orElseThrow().scannerUri();
        assertTrue(List.of(URI.create("ipp://p/scan1"), URI.create("ipp://p/scan2")).contains(scanner));
        assertEquals(scanner, devices.getScannerById(id("b")).orElseThrow().scannerUri());
    }

    @Test
    void fromEventReadsOneDevicesSettings() {
        // A single DEVICE event holds one device directly in its body, not in a devices array.
        DeviceSettings settings = DeviceSettings.fromEvent(Event.fromJson("""
                {"id": "1", "name": "DEVICE", "body": {"deviceId": {"id": "a"},
                 "printer": {"printerUri": "cups://Office", "flags": {"ignoreAvailablePaperFormats": true}},
                 "scanner": {"scannerUri": "ipp://p/scan", "sources": {"flatbed": {"fileFormat": "png",
                   "paperFormats": {"3x5": {"clockwiseRotationDegrees": 180}}}}}}}"""));

        assertEquals(id("a"), settings.getDeviceId());
        assertEquals(URI.create("cups://Office"), settings.getPrinter().getPrinterUri());
        assertTrue(settings.getPrinter().getFlags().getIgnoreAvailablePaperFormats());
        // The source key flatbed, the file format png and the paper format key 3x5 are read as
        // enum values, and 180 degrees as ImageRotation.ROTATE_180.
        var flatbed = settings.getScanner().getSources().get(DeviceSettings.Scanner.Source.flatbed);
        assertEquals(com.velvenia.scanner.FileFormat.PNG, flatbed.getFileFormat());
        assertEquals(com.velvenia.image.ImageRotation.ROTATE_180,
                flatbed.getPaperFormats().get(com.velvenia.scanner.PaperFormat.INDEX_CARD_3X5).getClockwiseRotationDegrees());
    }
}
