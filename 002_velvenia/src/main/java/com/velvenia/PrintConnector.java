/*
 * Wires the connector's dependencies and runs its lifecycle. As a Guice module it installs five
 * sub-modules. As a Service, run initializes encryption and the Microsoft token supplier, then
 * starts the injected services in a fixed order through one shared ServiceStartup, with connector
 * claiming and device loading between the socket service and the rest. stopAux lets one stop
 * through, stops everything via the same ServiceStartup, then shuts down the global executor. The
 * fields are filled by Guice injection, so run needs an injected instance.
 */
package com.velvenia;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.encryption.EncryptionUtils;
import com.velvenia.encryption.KeyService;
import com.velvenia.envisionware.EnvisionwarePriceSync;
import com.velvenia.event.EventHandlerService;
import com.velvenia.event.service.RemoteLoggingService;
import com.velvenia.event.service.TimeSyncService;
import com.velvenia.event.socket.SocketService;
import com.velvenia.heartbeat.ConnectorHeartbeat;
import com.velvenia.logging.Log;
import com.velvenia.metrics.ConnectorMetrics;
import com.velvenia.microsoft.MicrosoftAccessTokenSupplier;
import com.velvenia.microsoft.MicrosoftAuthentication;
import com.velvenia.modules.EventModule;
import com.velvenia.modules.FileModule;
import com.velvenia.modules.ProbeModule;
import com.velvenia.modules.QueueModule;
import com.velvenia.modules.TaskModule;
import com.velvenia.print.tracking.PrinterTrackingService;
import com.velvenia.registry.DeviceMetadataRegistry;
import com.velvenia.service.Service;
import com.velvenia.startup.ConnectorClaiming;
import com.velvenia.startup.ConnectorStartupUpdate;
import com.velvenia.startup.DeviceDescriptions;
import com.velvenia.utils.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class PrintConnector extends AbstractModule implements Service {
    /**
     * Set by the first stop and never cleared, so any later stop attempt is rejected, even after
     * shutdown has finished.
     */
    private final AtomicBoolean isStopping = new AtomicBoolean(false);
    @Inject
    private TimeSyncService timeSyncService;
    @Inject
    private SocketService socketService;
    @Inject
    private EventHandlerService eventHandlerService;
    @Inject
    private RemoteLoggingService remoteLoggingService;
    @Inject
    private TaskRunnerService taskRunnerService;
    @Inject
    private PrinterTrackingService printerTrackingService;
    @Inject
    private ConnectorMetrics metrics;
    @Inject
    private KeyService keyService;
    @Inject
    private ConnectorStartupUpdate connectorStartupUpdate;
    @Inject
    private ConnectorClaiming connectorClaiming;
    @Inject
    private DeviceRegistry deviceRegistry;
    @Inject
    private DeviceMetadataRegistry deviceMetadataRegistry;
    @Inject
    private ConnectorHeartbeat connectorHeartbeat;
    @Inject
    private DeviceDescriptions deviceDescriptions;
    @Inject
    private EnvisionwarePriceSync envisionwarePriceSync;
    @Inject
    private MicrosoftAuthentication microsoftAuthentication;

    /**
     * The same instance handles every start in run and the stopAll in stopAux.
     */
    private final ServiceStartup serviceStartup = new ServiceStartup();

    @Override
    public void configure() {
        install(new EventModule());
        install(new QueueModule());
        install(new TaskModule());
        install(new FileModule());
        install(new ProbeModule());
    }

    @Override
    public void run() {
        // This static setup runs before any service starts, and the token supplier receives the
        // injected authentication object here.
        EncryptionUtils.initialize();
        MicrosoftAccessTokenSupplier.initialize(microsoftAuthentication);

        // The socket service starts alone before claiming and device fetching, and the other
        // services start only after those calls return.
        serviceStartup.start(socketService);

        connectorClaiming.claimConnector();

        deviceRegistry.fetchDevices();
        deviceMetadataRegistry.initializeMetadata();

        serviceStartup.start(keyService);
        serviceStartup.start(connectorStartupUpdate);
        serviceStartup.start(taskRunnerService);
        serviceStartup.start(deviceDescriptions);
        serviceStartup.start(printerTrackingService);

        serviceStartup.start(timeSyncService);
        serviceStartup.start(remoteLoggingService);
        serviceStartup.start(eventHandlerService);

        serviceStartup.start(metrics);
        serviceStartup.start(connectorHeartbeat);
        serviceStartup.start(envisionwarePriceSync);

        Log.info("connector_services_started");
    }

    public void stopAux() throws AlreadyStopping {
        // getAndSet reads and sets the flag in one atomic step, so of two concurrent callers
        // exactly one sees false and goes on.
        boolean wasAlreadyStopping = this.isStopping.getAndSet(true);
        if (wasAlreadyStopping) {
            throw new AlreadyStopping();
        }

        Log.info("connector_stopping");

        serviceStartup.stopAll();

        // Runs after stopAll, so the services stop while the shared executor is still available.
        ThreadUtils.shutdownGlobalExecutor();

        Log.info("connector_stopped");
    }

    @Override
    public void stop() {
        // Turns a repeated stop into a no-op; callers that need to detect the repeat must call
        // stopAux directly.
        try {
            stopAux();
        } catch (AlreadyStopping stopping) {
            // do nothing
        }
    }

    public static class AlreadyStopping extends Exception {}
}
