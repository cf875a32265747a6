package com.velvenia.config

/**
 * Written by setup; velveniaEnvironment stays null unless the option was given.
 */
data class Config(
    val machineId: String,
    val connectorId: String,
    val apiKeyId: String,
    val apiKey: String,
    val velveniaEnvironment: String?
)
