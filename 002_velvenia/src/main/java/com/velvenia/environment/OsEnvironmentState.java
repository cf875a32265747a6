/*
 * Selects the first provider whose canProvide returns true, checking Windows before Unix, once at
 * class load; if neither applies, initialization throws NoEnvironmentProviderFoundException.
 */
package com.velvenia.environment;

import com.velvenia.environment.exceptions.NoEnvironmentProviderFoundException;

import java.util.List;

public class OsEnvironmentState {
    private static final List<OsEnvironment> PROVIDERS = List.of(new Windows(), new Unix());

    public static final OsEnvironment PROVIDER = PROVIDERS.stream()
            .filter(OsEnvironment::canProvide)
            .findFirst()
            .orElseThrow(NoEnvironmentProviderFoundException::new);
}
