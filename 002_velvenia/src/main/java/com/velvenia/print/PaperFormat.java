package com.velvenia.print;

import java.util.Arrays;
import java.util.Optional;

/**
 * Constant names are the JSON values and map keys ("a4", "letter", ...), read by name by both Gson
 * and Moshi. Each carries the IPP media size name (PWG 5101.1) printers report and accept.
 */
public enum PaperFormat {
    a3("iso_a3_297x420mm"),
    a4("iso_a4_210x297mm"),
    a5("iso_a5_148x210mm"),
    letter("na_letter_8.5x11in"),
    legal("na_legal_8.5x14in");

    public final String ippMedia;

    PaperFormat(String ippMedia) {
        this.ippMedia = ippMedia;
    }

    public static Optional<PaperFormat> fromIppMedia(String media) {
        return Arrays.stream(values()).filter(format -> format.ippMedia.equals(media)).findFirst();
    }
}
