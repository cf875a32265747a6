package com.velvenia.service;

/**
 * A part of the connector that is started once and stopped once.
 */
public interface Service {
    void run();

    default void stop() {}
}
