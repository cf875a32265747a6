/*
 * Static entry point that builds a new client on the environment's URIs for each token request.
 */
package com.velvenia.authentication;

import com.velvenia.environment.Environment;

public class AuthenticationUtils {

    public static BearerToken requestBearerToken(final TokenClaim claim) {
        return new AuthenticationUtilsInner(Environment.URIS).requestBearerToken(claim);
    }
}
