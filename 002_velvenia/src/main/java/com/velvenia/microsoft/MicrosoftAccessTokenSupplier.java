package com.velvenia.microsoft;

/**
 * Plain stand-in: the connector initializes it at start, and no job runs through it, so it does
 * nothing.
 */
public class MicrosoftAccessTokenSupplier {
    private MicrosoftAccessTokenSupplier() {}

    public static void initialize(MicrosoftAuthentication authentication) {}
}
