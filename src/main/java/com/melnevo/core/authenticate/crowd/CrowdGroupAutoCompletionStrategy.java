/*
 * Supplies group name suggestions for autocompletion. It forwards the current input and the limit
 * to CrowdUtils, together with the server that the constructor handed to the base class.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Crowd-specific {@link IResourceAutoCompletionStrategy} for autocompletion of groups.
 */
public class CrowdGroupAutoCompletionStrategy extends AutoCompletionStrategyBase<CrowdServerDescription> {

    public CrowdGroupAutoCompletionStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    @Override
    protected List<String> getSuggestions(String currentInput, int limit) throws AuthenticationToolServiceException {
        // Passes the typed text and the limit on unchanged. Any service exception propagates to
        // the caller instead of giving an empty list.
        return CrowdUtils.listGroupNamesWithPrefix(getServer(), currentInput, limit);
    }

}
