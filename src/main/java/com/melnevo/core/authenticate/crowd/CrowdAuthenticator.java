/*
 * Checks a user's login password against a configured Crowd server. The base class is given the
 * logger, the CROWD tool and the description class. An AuthenticationToolServiceException from
 * CrowdUtils.authenticateUser is logged and turned into false, and a call that returns normally
 * counts as success.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.ToolAuthenticatorBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;

/**
 * Authenticates with Crowd to determine login credentials validity.
 */
public class CrowdAuthenticator extends ToolAuthenticatorBase<CrowdServerDescription> {

    /** Unique identifier. */
    public static final String IDENTIFIER = CrowdAuthenticator.class.getSimpleName();

    private static final Logger LOGGER = LogManager.getLogger();

    /** Constructor. */
    public CrowdAuthenticator() {
        super(LOGGER, EAuthenticationTool.CROWD, CrowdServerDescription.class);
    }

    @Override
    public String getAuthenticatorIdentifier() {
        return IDENTIFIER;
    }

    @Override
    protected boolean authenticate(NamedServer<CrowdServerDescription> server, User user, String password,
            ServerOptionIndex optionIndex) {
        try {
            // Nothing from this call is read; reaching the line after it means the credentials
            // were accepted.
            CrowdUtils.authenticateUser(user, password, server.getDescription());
        } catch (AuthenticationToolServiceException e) {
            // The exception is logged and swallowed, so every failure that surfaces as
            // AuthenticationToolServiceException gives the caller only false.
            LOGGER.error("Authentication failed: " + e.getMessage(), e);
            return false;
        }
        return true;
    }
}
