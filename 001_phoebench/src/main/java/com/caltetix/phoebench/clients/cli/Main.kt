/*
 * Initializes the shared client, runs the command line, then shuts the client down.
 */
package com.caltetix.phoebench.clients.cli

fun main(args: Array<String>) {
    Client.forceGloballyInitialized()
    CLI.main(args)
    Client.shutdown()
}
