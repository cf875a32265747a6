package com.velvenia.microsoft;

/**
 * Plain stand-in: the connector hands this to MicrosoftAccessTokenSupplier at start, and no job
 * runs through it, so it holds nothing.
 */
public class MicrosoftAuthentication {}
