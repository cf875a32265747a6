/*
 * Unchecked exception whose fixed message says that no provider matches the operating system.
 */
package com.velvenia.environment.exceptions;

public class NoEnvironmentProviderFoundException extends RuntimeException {
    public NoEnvironmentProviderFoundException() {
        super("No environment provider found for this operating system.");
    }
}
