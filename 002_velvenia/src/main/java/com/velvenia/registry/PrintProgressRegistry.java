package com.velvenia.registry;

import com.google.inject.Singleton;
import com.velvenia.print.models.PrintJob;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.With;

/**
 * How far each print task has got, in memory: parts printed and the job of the part printing now.
 */
@Singleton
public class PrintProgressRegistry {
    private final Map<UUID, PrintProgress> statuses = new ConcurrentHashMap<>();

    /**
     * A task not seen before has printed nothing.
     */
    public PrintProgress getStatus(UUID taskId) {
        return statuses.getOrDefault(taskId, PrintProgress.NOT_STARTED);
    }

    public void setStatus(UUID taskId, PrintProgress status) {
        statuses.put(taskId, status);
    }

    @With
    @AllArgsConstructor
    public static final class PrintProgress {
        static final PrintProgress NOT_STARTED = new PrintProgress(0, Optional.empty());

        public final int partsDone;
        public final Optional<PrintJob> currentPrintJob;
    }
}
