/*
 * Maps a printer URI to a Printer by its scheme. A cups URI is rewritten to the IPP address of
 * that queue on the local CUPS server. Any other scheme yields an object whose every operation
 * fails with ConnectionException, so a bad URI shows up only when the printer is first used.
 */
package com.velvenia.print;

import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.PrintRequest;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;

import io.reactivex.rxjava3.core.Flowable;

import java.net.URI;
import java.util.Collection;

/**
 * Makes the printer for a printer URI: ipp:// and ipps:// are IPP printers, cups://NAME is the
 * local CUPS queue NAME. Other schemes give a printer that can't be reached.
 */
public class PrinterFactory {
    public Printer create(URI printerUri) {
        // A URI with no scheme gives a null here, and a switch on a null string throws
        // NullPointerException instead of taking the default branch.
        return switch (printerUri.getScheme()) {
            case "ipp", "ipps" -> new IppPrinter(printerUri);
            case "cups" -> new IppPrinter(URI.create("ipp://localhost:631/printers/" + printerUri.getRawAuthority()));
            default -> new UnreachablePrinter(printerUri);
        };
    }

    private record UnreachablePrinter(URI printerUri) implements Printer {
        private ConnectionException unreachable() {
            return new ConnectionException("no printer can be reached by " + printerUri);
        }

        @Override
        public Collection<PaperFormat> getAvailablePaperFormats() {
            throw unreachable();
        }

        @Override
        public PrinterCapabilities getCapabilities() {
            throw unreachable();
        }

        @Override
        public PrintJob submitJob(PrintRequest request, PrinterCapabilities capabilities) {
            throw unreachable();
        }

        @Override
        public Flowable<PrintJobStatus> getJobStatus$(PrintJob printJob) {
            // The status stream signals the failure through onError instead of throwing, so
            // subscribers see it like any other stream error.
            return Flowable.error(unreachable());
        }

        @Override
        public void cancelJob(PrintJob printJob) {
            throw unreachable();
        }
    }
}
