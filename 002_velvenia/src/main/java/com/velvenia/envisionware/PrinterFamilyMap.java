package com.velvenia.envisionware;

import com.velvenia.print.PaperFormat;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;

import java.util.Map;
import java.util.Optional;

/**
 * For each key, the printer URI of every paper format, color and duplex combination it has.
 */
public class PrinterFamilyMap<K> {
    private final Map<K, Map<PaperFormat, Map<Color, Map<Duplex, String>>>> families;

    public PrinterFamilyMap(Map<K, Map<PaperFormat, Map<Color, Map<Duplex, String>>>> families) {
        this.families = Map.copyOf(families);
    }

    /**
     * Empty when the key has no printer for the combination.
     */
    public Optional<String> getPrinterUri(K key, PaperFormat paperFormat, Color color, Duplex duplex) {
        return Optional.ofNullable(families.get(key))
                .map(byPaperFormat -> byPaperFormat.get(paperFormat))
                .map(byColor -> byColor.get(color))
                .map(byDuplex -> byDuplex.get(duplex));
    }
}
