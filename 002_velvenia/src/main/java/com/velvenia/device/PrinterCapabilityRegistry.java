package com.velvenia.device;

import com.google.inject.Singleton;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks each printer for its capabilities once. A failed request is not cached, so the next
 * document asks again.
 */
@Singleton
public class PrinterCapabilityRegistry {
    private final Map<Printer, PrinterCapabilities> capabilities = new ConcurrentHashMap<>();

    public PrinterCapabilities getPrinterCapabilities(Printer printer) {
        return capabilities.computeIfAbsent(printer, Printer::getCapabilities);
    }
}
