package com.velvenia.scanner;

/**
 * File formats of uploaded scans.
 */
public enum FileFormat {
    JPEG,
    PNG,
    PDF
}
