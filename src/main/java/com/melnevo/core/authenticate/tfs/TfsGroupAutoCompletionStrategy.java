/*
 * Suggests TFS group names for partial input. It takes the hourly-cached set of all group names
 * from TfsAuthorizationUtils, sorts it, and keeps the names that contain every
 * whitespace-separated word of the input.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.lib.commons.logging.ILogger;

/** Strategy for retrieving suggestions for TFS group auto-completion */
public class TfsGroupAutoCompletionStrategy extends AutoCompletionStrategyBase<TfsAuthorizationServerDescription> {
    private ExternalCredentials credentials;

    public TfsGroupAutoCompletionStrategy(NamedServer<TfsAuthorizationServerDescription> server, ExternalCredentials credentials, ILogger logger) {
        super(server, logger);
        this.credentials = credentials;
    }

    @Override
    protected List<String> getSuggestions(String currentInput, int limit) throws AuthenticationToolServiceException {
        // Example: "dev team" splits into "dev" and "team". "Project Dev Team" matches because
        // each part is contained case-insensitively, but "Dev Ops" does not. Sorting comes before
        // filtering and limiting, so the first limit matches are returned in alphabetical order.
        List<String> parts = Arrays.asList(currentInput.split("\\s+"));
        return TfsAuthorizationUtils.getAllGroupNames(credentials)
                                    .stream()
                                    .sorted()
                                    .filter(name -> parts.stream()
                                                         .allMatch(part -> name.toLowerCase()
                                                                               .contains(part.toLowerCase())))
                                    .limit(limit)
                                    .collect(Collectors.toList());
    }

}
