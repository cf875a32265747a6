package com.velvenia.print;

/**
 * Published in CHANGE.DOCUMENT.STATE under "state", by constant name.
 */
public enum DocumentState {
    QUEUED,
    IN_PROGRESS,
    DONE,
    ERROR,
    ABORTED,
    DELIVERED_TO_THIRD_PARTY
}
