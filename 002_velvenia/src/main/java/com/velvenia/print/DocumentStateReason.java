package com.velvenia.print;

import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;

/**
 * Why a document ended in ERROR; published in CHANGE.DOCUMENT.STATE under "reason", by constant
 * name. Each constant lists the IPP job and printer state reasons (RFC 8011, PWG 5100) it stands
 * for, without their severity suffix.
 */
public enum DocumentStateReason {
    DOCUMENT_UNPRINTABLE("document-format", "document-unprintable", "document-access",
            "unsupported-document-format", "unsupported-compression"),
    OUT_OF_PAPER("media-empty", "media-needed", "input-tray-missing"),
    PAPER_JAM("media-jam"),
    OUT_OF_TONER("toner-empty", "marker-supply-empty", "marker-waste-full"),
    DOOR_OPEN("door-open", "cover-open", "interlock-open"),
    PRINTER_OFFLINE("offline", "shutdown", "connecting-to-device", "timed-out"),
    CANCELED_AT_PRINTER("job-canceled-at-device", "job-canceled-by-operator", "job-canceled-by-user"),
    TIMED_OUT();

    private final List<String> ippReasons;

    DocumentStateReason(String... ippReasons) {
        this.ippReasons = List.of(ippReasons);
    }

    /**
     * Looks through the causes: an unreachable printer, a submission that outlived the document's
     * expiry, or a printer refusing the job. Null when none of them applies.
     */
    public static @Nullable DocumentStateReason fromThrowable(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof ConnectionException)
                return PRINTER_OFFLINE;
            if (t instanceof TimeoutException)
                return TIMED_OUT;
            if (t instanceof OperationFailedException)
                return DOCUMENT_UNPRINTABLE;
        }
        return null;
    }

    /**
     * The first reason that maps to a constant, ignoring the "-report", "-warning" and "-error"
     * severity suffixes of printer state reasons. Null when none maps.
     */
    public static @Nullable DocumentStateReason fromIppReasons(Collection<String> reasons) {
        return reasons.stream()
                .map(reason -> reason.replaceFirst("-(report|warning|error)$", ""))
                .flatMap(reason -> Arrays.stream(values()).filter(value -> value.ippReasons.contains(reason)))
                .findFirst()
                .orElse(null);
    }
}
