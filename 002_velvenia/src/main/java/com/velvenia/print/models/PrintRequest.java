package com.velvenia.print.models;

import com.velvenia.print.PaperFormat;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * One print job as a Printer takes it. Null paper format, color or duplex leave the choice to the
 * printer. A busy printer is asked again until the deadline.
 */
public record PrintRequest(
        String jobName,
        String username,
        @Nullable PaperFormat paperFormat,
        @Nullable Color color,
        @Nullable Duplex duplex,
        int copies,
        boolean fitToPage,
        Media media,
        Instant deadline) {

    /**
     * The bytes to print.
     */
    public static final class Media {
        private final byte[] data;

        public Media(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        public long getSize() {
            return data.length;
        }
    }
}
