/*
 * Runs an external command and returns its output, turning every failure into an unchecked
 * exception.
 */
package com.velvenia.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

public class ProcessUtils {
    private ProcessUtils() {}

    /**
     * Runs the command and returns its standard output; fails when it can't run or exits non-zero.
     */
    public static String runAndGetOutput(String... command) {
        try {
            // With stderr merged into stdout, only one pipe needs reading, so the child can't
            // block on an unread error stream.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so the child never stalls on a full
            // pipe; it is decoded with the platform charset.
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
            if (process.waitFor() != 0) {
                throw new RuntimeException("%s exited with %d".formatted(command[0], process.exitValue()));
            }
            return output;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
