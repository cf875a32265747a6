/*
 * Wraps a scanner URI in a Scanner without checking or contacting it.
 */
package com.velvenia.scanner;

import java.net.URI;

public class ScannerFactory {
    private ScannerFactory() {}

    public static Scanner create(URI scannerUri) {
        return new Scanner(scannerUri);
    }
}
