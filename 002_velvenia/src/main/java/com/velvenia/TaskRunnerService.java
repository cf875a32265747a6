/*
 * Runs each submitted task on a fixed pool of four threads and logs a failure with its task id
 * instead of letting it escape.
 */
package com.velvenia;

import com.google.inject.Singleton;
import com.velvenia.logging.Log;
import com.velvenia.service.Service;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

/**
 * Runs tasks, such as printing a document, on worker threads of their own.
 */
@Singleton
public class TaskRunnerService implements Service {
    private static final int WORKERS = 4;
    private final ExecutorService executor = Executors.newFixedThreadPool(WORKERS);

    @Override
    public void run() {
        Log.info("task_runner_started", kv("workers", WORKERS));
    }

    public void runTask(UUID taskId, Runnable task) {
        // Tasks wait in the queue while all workers are busy, and after stop execute rejects new
        // tasks with RejectedExecutionException.
        executor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.error(e, "task_failed", kv("taskId", taskId.toString()));
            }
        });
    }

    @Override
    public void stop() {
        // Interrupts running tasks and drops queued ones without running them.
        executor.shutdownNow();
    }
}
