/*
 * Runs tasks on one shared pool of daemon threads that grows on demand.
 */
package com.velvenia.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadUtils {
    private static final ExecutorService GLOBAL_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "global-executor");
        // Daemon threads don't keep the JVM running once the other threads end.
        thread.setDaemon(true);
        return thread;
    });

    private ThreadUtils() {}

    public static <T> Future<T> submit(Callable<T> task) {
        return GLOBAL_EXECUTOR.submit(task);
    }

    public static void shutdownGlobalExecutor() {
        // shutdownNow interrupts running tasks, and any later submit is rejected. All pool threads
        // share the name global-executor.
        GLOBAL_EXECUTOR.shutdownNow();
    }
}
