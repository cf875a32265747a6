/*
 * Gives each of these event kinds a fixed dotted string, such as "SCAN.NEXT.PAGES", which
 * `eventName()` returns through the `EventName` interface. Constant names and strings mostly match
 * with underscores turned into dots, but not always:
 * `DELETE_MICROSOFT_UNIVERSAL_PRINTER_AUTHENTICATION` maps to "...PRINT.AUTHENTICATION".
 */
package com.velvenia.event;

public enum ConsumedEventName implements EventName {
    INITIATE_MICROSOFT_UNIVERSAL_PRINT_AUTHENTICATION("INITIATE.MICROSOFT.UNIVERSAL.PRINT.AUTHENTICATION"),
    DELETE_MICROSOFT_UNIVERSAL_PRINTER_AUTHENTICATION("DELETE.MICROSOFT.UNIVERSAL.PRINT.AUTHENTICATION"),
    SUBMIT_DOCUMENTS("SUBMIT.DOCUMENTS"),
    ABORT_DOCUMENT("ABORT.DOCUMENT"),
    DEVICE("DEVICE"),
    DEVICES("DEVICES"),
    KEY("KEY"),
    CONNECTOR("CONNECTOR"),
    CONNECTOR_CLAIMED("CONNECTOR.CLAIMED"),
    RESTART_CONNECTOR("RESTART.CONNECTOR"),
    SCAN("SCAN"),
    SCAN_NEXT_PAGES("SCAN.NEXT.PAGES"),
    LOCK_DEVICE("LOCK.DEVICE"),
    RENEW_DEVICE_LOCK("RENEW.DEVICE.LOCK"),
    UNLOCK_DEVICE("UNLOCK.DEVICE"),
    PROBE_CONNECTOR_URI("PROBE.CONNECTOR.URI"),
    DISCOVER_LOCAL_DEVICES("DISCOVER.LOCAL.DEVICES"),
    SENSITIVE_DATA("SENSITIVE.DATA"),
    SCAN_STATE("SCAN.STATE"),
    SCAN_STATE_CHANGED("SCAN.STATE.CHANGED"),
    DOCUMENT_STATE_CHANGED("DOCUMENT.STATE.CHANGED"),
    DOCUMENT("DOCUMENT");

    private final String name;

    private ConsumedEventName(final String name) {
        this.name = name;
    }

    /**
     * Returns the dotted string given to the constant, not the Java constant name.
     */
    public String eventName() {
        return name;
    }
}
