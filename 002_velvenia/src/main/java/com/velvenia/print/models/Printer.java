package com.velvenia.print.models;

import com.velvenia.print.PaperFormat;

import io.reactivex.rxjava3.core.Flowable;

import java.util.Collection;

/**
 * A printer as the print path uses it. Calls that can't reach the printer throw
 * ConnectionException; calls the printer refuses throw OperationFailedException.
 */
public interface Printer {
    /**
     * The paper formats loaded in the printer right now.
     */
    Collection<PaperFormat> getAvailablePaperFormats();

    PrinterCapabilities getCapabilities();

    PrintJob submitJob(PrintRequest request, PrinterCapabilities capabilities);

    /**
     * Emits each new status of the job until it ends (DONE or ERROR), then completes. A failure
     * ends the stream with its exception.
     */
    Flowable<PrintJobStatus> getJobStatus$(PrintJob printJob);

    void cancelJob(PrintJob printJob);
}
