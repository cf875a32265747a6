/*
 * Claims this connector for the current machine by publishing a claim event with both environment
 * IDs and blocking until the claimed event comes back. claimConnector repeats tryClaimConnector
 * with a pause between attempts. An OPERATION.UNSUCCESSFUL reply is rethrown and ends the loop,
 * while any other failure leads to another attempt.
 */
package com.velvenia.startup;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.exception.UnexpectedResponseException;
import com.velvenia.event.service.EventService;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;
import com.velvenia.utils.json.JsonKeyValuePair;

@Singleton
public class ConnectorClaiming {

    private static final int CLAIMING_DELAY_MS = 10000;

    @Inject
    private EventService eventService;

    public void claimConnector() {

        // Both IDs must be set, since orElseThrow fails here before any attempt if either is
        // absent.
        String machineId = Environment.MACHINE_ID.orElseThrow();

        JsonObject body = Json.builder()
                .append("connectorId", Environment.CONNECTOR_ID.orElseThrow())
                .append("machineId", machineId)
                .build();

        // retry until the claim succeeds, fails critically or the thread is interrupted
        while (!tryClaimConnector(body)) {
            try {
                Thread.sleep(CLAIMING_DELAY_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an unchecked
                // exception, so callers can still detect it.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }

        Log.info("connector_claimed");
    }

    private boolean tryClaimConnector(JsonObject body) {
        Log.info("claiming_connector");

        try {
            publishClaimConnector(body);
        } catch (UnexpectedResponseException ex) {
            Event response = ex.getResponseEvent();

            // critical error
            if (response.getName().equals("OPERATION.UNSUCCESSFUL")) {
                Log.error(ex, "connector_claiming_error", JsonKeyValuePair.kv("message", "shutting_down"));
                // Rethrowing leaves the retry loop in claimConnector, so no further attempts are
                // made.
                throw ex;
            } else {
                Log.error(ex, "connector_claiming_error");
                return false;
            }
        } catch (Exception e) {
            Log.error(e, "connector_claiming_error");
            return false;
        }
        return true;
    }

    private void publishClaimConnector(JsonObject data) {
        // blockingGet waits for the reply, and anything it throws counts as a failed attempt in
        // tryClaimConnector.
        eventService.publishForResponse(
                ProducedEventName.CLAIM_CONNECTOR,
                ConsumedEventName.CONNECTOR_CLAIMED,
                data
        ).blockingGet();
    }
}
