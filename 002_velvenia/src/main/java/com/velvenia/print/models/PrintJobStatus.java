/*
 * Holds a job's state with the IPP reason keywords reported beside it; isFinal is true only for
 * DONE and ERROR.
 */
package com.velvenia.print.models;

import java.util.List;

public record PrintJobStatus(Status status, List<String> ippReasons) {
    public enum Status {
        QUEUED,
        IN_PROGRESS,
        DONE,
        ERROR
    }

    public boolean isFinal() {
        return status == Status.DONE || status == Status.ERROR;
    }
}
