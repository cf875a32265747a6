package com.velvenia.print.models;

import java.util.List;

/**
 * What a printer reports in Get-Printer-Attributes that job submission depends on.
 */
public record PrinterCapabilities(List<String> documentFormatsSupported) {
    private static final String PDF = "application/pdf";

    /**
     * The parts are PDF files; a printer without PDF support gets them as auto-detected data.
     */
    public String documentFormat() {
        return documentFormatsSupported.contains(PDF) ? PDF : "application/octet-stream";
    }
}
