/*
 * Wraps the bearer token string that AuthenticatedSetup sends in its Authorization header.
 */
package com.velvenia.authentication;

public record AccessToken(String value) {
}
