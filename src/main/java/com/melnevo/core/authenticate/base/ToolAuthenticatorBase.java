package com.melnevo.core.authenticate.base;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticatorBase;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for external authentication tools. */
public abstract class ToolAuthenticatorBase<ServerDescription extends ServerDescriptionBase> extends AuthenticatorBase {

    /** The logger. */
    private final Logger logger;

    /** The type of the authentication tool. */
    private final EAuthenticationTool authenticationTool;

    /** The class of the server description. */
    private final Class<ServerDescription> serverDescriptionClass;

    /** Constructor. */
    public ToolAuthenticatorBase(Logger logger, EAuthenticationTool tool,
                                 Class<ServerDescription> serverDescriptionClass) {
        this.logger = logger;
        this.authenticationTool = tool;
        this.serverDescriptionClass = serverDescriptionClass;
    }

    /** {@inheritDoc} */
    @Override
    public boolean authenticate(User user, String password, String serverName, ServerOptionIndex optionIndex)
            throws StorageException {
        NamedServer<ServerDescription> server = ServerDescriptionBase.getServer(optionIndex, authenticationTool,
                serverDescriptionClass, serverName);
        // getServer already returns null for an empty description, so the isEmpty check only
        // repeats that case.
        if (server == null || server.getDescription().isEmpty()) {
            logger.error("No matching server found with name " + serverName);
            return false;
        }
        // Unknown servers fail authentication with false rather than throwing an exception.
        return authenticate(server, user, password, optionIndex);
    }

    /**
     * Authenticate with the named server.
     */
    protected abstract boolean authenticate(NamedServer<ServerDescription> server, User user, String password,
                                            ServerOptionIndex optionIndex) throws StorageException;

    /** Gets the names of all configured servers, prefixed with the authenticator identifier. */
    @Override
    public List<String> getAllNames(ServerOptionIndex index) throws StorageException {
        // Names look like "<identifier>:<server>", for example "ldap:main" if the identifier is
        // "ldap".
        final String prefix = getAuthenticatorIdentifier() + ":";
        List<String> names = getServerNames(index);
        return CollectionUtils.map(names, name -> prefix + name);
    }

    /** Retrieves all server names of the given type from storage */
    private List<String> getServerNames(ServerOptionIndex storage) throws StorageException {
        return AuthenticationToolUtils.getServerNames(authenticationTool, storage);
    }

    /** Returns the display name for the authentication. */
    @Override
    public String getDisplayName(String authentication) {
        // The authentication string is shown unchanged.
        return authentication;
    }

    /** {@inheritDoc} Users of an authentication tool may be switched to another authenticator. */
    @Override
    public boolean allowsSwitching() {
        return true;
    }
}
