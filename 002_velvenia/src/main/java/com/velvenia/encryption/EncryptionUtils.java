package com.velvenia.encryption;

/**
 * Plain stand-in: the connector initializes it at start, and no job runs through it, so it does
 * nothing.
 */
public class EncryptionUtils {
    private EncryptionUtils() {}

    public static void initialize() {}
}
