package com.caltetix.phoebench.client.cli

/**
 * Provides version information of the CLI.
 */
object CliVersion {
    /**
     * The version string.
     */
    const val VERSION = "1.0.1"
}
