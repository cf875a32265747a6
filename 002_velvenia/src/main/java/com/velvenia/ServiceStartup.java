/*
 * Both methods lock the same object, so stopAll cannot run between a service's run and its push.
 */
package com.velvenia;

import com.velvenia.logging.Log;
import com.velvenia.service.Service;

import java.util.ArrayDeque;
import java.util.Deque;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

/**
 * Starts services one after another and stops the started ones in reverse order.
 */
class ServiceStartup {
    private final Deque<Service> started = new ArrayDeque<>();

    synchronized void start(Service service) {
        // If run throws, the service is never pushed, so stopAll will not stop it.
        service.run();
        started.push(service);
    }

    synchronized void stopAll() {
        while (!started.isEmpty()) {
            Service service = started.pop();
            try {
                service.stop();
            } catch (Exception e) {
                // The loop goes on after a failure, so one failing stop does not keep later
                // services running.
                Log.error(e, "service_stop_failed", kv("service", service.getClass().getSimpleName()));
            }
        }
    }
}
