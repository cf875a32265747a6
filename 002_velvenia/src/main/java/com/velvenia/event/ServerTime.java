package com.velvenia.event;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class ServerTime {
    private ServerTime() {}

    public static Instant now() {
        return Instant.now();
    }

    /**
     * Time from now until the instant, negative once it has passed.
     */
    public static long until(Instant instant, ChronoUnit unit) {
        return unit.between(now(), instant);
    }
}
