package com.velvenia.print.models;

import java.net.URI;

/**
 * A job accepted by a printer: its IPP job id on the printer with that URI, and the user that owns it.
 */
public record PrintJob(URI printerUri, int jobId, String username) {}
