package com.velvenia.scanner;

import java.net.URI;

/**
 * A device's scanner; scanning has no job here, so it holds its URI and nothing more.
 */
public record Scanner(URI scannerUri) {}
