/*
 * Wraps the plain string of a refresh token, with no checks.
 */
package com.velvenia.authentication;

public record RefreshToken(String value) {}
