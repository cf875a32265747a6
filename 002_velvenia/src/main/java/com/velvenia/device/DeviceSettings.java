package com.velvenia.device;

import com.google.gson.JsonArray;
import com.velvenia.event.Event;
import com.velvenia.image.ImageRotation;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.scanner.FileFormat;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jspecify.annotations.Nullable;

/**
 * Json schema example:
 *
 * <pre>{@code
 * {
 *   "deviceId": {
 *     ... DeviceId fields ...
 *   },
 *   // If the deviceId has a scanner
 *   "scanner": {
 *     "scannerUri": "cups://CUPS-Scanner",
 *     // If the scanner has multiple sources, they can be customized individually
 *     "sources": {
 *       "flatbed": {
 *         // The desired file format of the uploaded scans
 *         "fileFormat": "JPEG",
 *         // Settings per scanned paper format
 *         "paperFormats": {
 *           "3x5": {
 *             // The desired clockwise rotation for the scanned images
 *             "clockwiseRotationDegrees": 180,
 *           },
 *         },
 *       },
 *       "feeder": {
 *         "paperFormats": {
 *           "3x5": {
 *             // Feeders usually scan front and back sides for simplex. Simplex printers will only support printing
 *             // the front
 *             "rotateEvenDuplexPages": true,
 *           },
 *         },
 *       },
 *     },
 *   },
 *   "printer": {
 *     "printerUri": "cups://CUPS-PDF",
 *
 *     // If the device is an Envisionware LPT1 device, they need to map each paper, color, and simplex combination to a
 *     // different physical printer. This map results in 3 levels of indirection:
 *     // first level is the PaperFormat, keys are A3, A4, ...
 *     // second level is ColorType, keys are color, gray
 *     // third level is DuplexMode, keys are simplex, duplex
 *     // fourth level is the actual printer uri for this combination
 *     "envisionWareLptOnePrinterFamilies": {
 *       "a4": {
 *         "color": {
 *           "simplex": "lpt://Envisionware-LPT1-A4-Color-Simplex",
 *           "duplex": "lpt://Envisionware-LPT1-A4-Color-Duplex",
 *         },
 *         "gray": {
 *           "simplex": "lpt://Envisionware-LPT1-A4-Gray-Simplex",
 *           "duplex": "lpt://Envisionware-LPT1-A4-Gray-Duplex",
 *         },
 *       },
 *       "a3": {
 *         "color": {
 *           "simplex": "lpt://Envisionware-LPT1-A3-Color-Simplex",
 *           "duplex": "lpt://Envisionware-LPT1-A3-Color-Duplex",
 *         },
 *         "gray": {
 *           "simplex": "lpt://Envisionware-LPT1-A3-Gray-Simplex",
 *           "duplex": "lpt://Envisionware-LPT1-A3-Gray-Duplex",
 *         },
 *       },
 *     },
 *
 *     // Per device flags
 *     "flags": {
 *       "ignoreAvailablePaperFormats": true,
 *     },
 *   },
 * }
 * }</pre>
 */
@Data
public class DeviceSettings {
    /**
     * Built once and shared by both adapters below. The custom adapters let DeviceId,
     * ImageRotation, scanner FileFormat and URI fields be read from their JSON values.
     */
    private static final Moshi MOSHI = new Moshi.Builder()
            .add(new DeviceIdAdapter())
            .add(new ImageRotationAdapter())
            .add(new ScanFileFormatAdapter())
            .add(new URIAdapter())
            .build();
    private static final JsonAdapter<DeviceSettings> JSON_ADAPTER = MOSHI.adapter(DeviceSettings.class);
    private static final JsonAdapter<List<DeviceSettings>> JSON_LIST_ADAPTER =
            MOSHI.adapter(Types.newParameterizedType(List.class, DeviceSettings.class));
    DeviceId deviceId;
    @Nullable
    Scanner scanner;
    /**
     * DevicesImpl reads printer and its printerUri without a null check on printer, so every
     * settings entry is expected to include it.
     */
    Printer printer;

    /**
     * Parses the event body's string form as one DeviceSettings object. Parse failures surface as
     * UncheckedIOException, so callers need no checked handling.
     */
    public static DeviceSettings fromEvent(final Event deviceEvent) {
        try {
            return JSON_ADAPTER.fromJson(deviceEvent.getBody().toString());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Expects the event to carry a "devices" JSON array, each element shaped like a single
     * DeviceSettings object.
     */
    public static List<DeviceSettings> fromListEvent(final Event devicesEvent) {
        try {
            return JSON_LIST_ADAPTER.fromJson(devicesEvent.get("devices", JsonArray.class).toString());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Data
    public static class Scanner {
        URI scannerUri;
        @Nullable
        Map<Source, SourceSettings> sources;

        /**
         * Moshi matches enum constants by name, so these lowercase names are the literal JSON keys
         * under "sources".
         */
        public enum Source {
            flatbed,
            feeder
        }

        @Data
        public static class SourceSettings {
            @Nullable
            Map<com.velvenia.scanner.PaperFormat, PaperFormatSettings> paperFormats = new HashMap<>();

            @Nullable
            FileFormat fileFormat = FileFormat.JPEG;

            private SourceSettings() {}

            @Data
            public static class PaperFormatSettings {
                /**
                 * Absent means no rotation. Values arrive as degrees, such as 180, through
                 * ImageRotationAdapter.
                 */
                ImageRotation clockwiseRotationDegrees = ImageRotation.ROTATE_0;
                /**
                 * Only meaningful for sources that scan both sides, as the class example shows for
                 * the feeder.
                 */
                boolean rotateEvenDuplexPages = false;

                private PaperFormatSettings() {}
            }
        }
    }

    @Data
    public static class Printer {
        URI printerUri;
        /**
         * Nesting order is paper format, then color, then duplex mode, ending in the printer URI
         * string for that combination.
         */
        @Nullable
        Map<PaperFormat, Map<Color, Map<Duplex, String>>> envisionWareLptOnePrinterFamilies;
        @Nullable
        Flags flags;

        @Data
        public static class Flags {
            /**
             * A boxed Boolean keeps three states: absent or null means unset, which is distinct
             * from an explicit false.
             */
            @Nullable
            Boolean ignoreAvailablePaperFormats;
        }
    }
}
