/*
 * Starts the program. A leading setup argument passes the remaining arguments to the setup command
 * and returns; otherwise Guice builds the connector, which then runs with a shutdown hook that
 * stops it.
 */
package com.velvenia;

import com.github.ajalt.clikt.core.CoreCliktCommandKt;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.velvenia.config.SetupConfig;
import com.velvenia.environment.Environment;
import com.velvenia.logging.Log;

import java.util.Arrays;

/**
 * Start: `setup ...` enrols the connector; with no arguments the connector runs.
 */
public class Main {
    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("setup")) {
            CoreCliktCommandKt.main(new SetupConfig(), Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        Environment.logInfo();
        PrintConnector connector = new PrintConnector();
        Injector injector = Guice.createInjector(connector);
        // The connector is both the module and an injection target, so its fields are filled only
        // after the injector exists.
        injector.injectMembers(connector);
        Runtime.getRuntime().addShutdownHook(new Thread(connector::stop));
        try {
            connector.run();
        } catch (RuntimeException e) {
            Log.error(e, "connector_start_failed");
            // The hook is already registered, so exit also calls stop after a failed start.
            System.exit(1);
        }
    }
}
