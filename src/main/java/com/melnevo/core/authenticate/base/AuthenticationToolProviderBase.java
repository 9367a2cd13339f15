package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;

/**
 * Implementation of an {@link IAuthenticationToolProvider}. Provides basic provider functionalities. This should serve
 * as a base class for implementations of the single authentication tools.
 */
public abstract class AuthenticationToolProviderBase<ServerDescription extends ServerDescriptionBase>
		implements IAuthenticationToolProvider {

	/** Looks up the server with the given name and returns it. */
	protected NamedServer<ServerDescription> getServer(ServerOptionIndex optionIndex, String serverName)
			throws BadRequestException, StorageException {
		// An unknown server name becomes a BadRequestException here, so subclasses never receive
		// null.
		NamedServer<ServerDescription> server = ServerDescriptionBase.getServer(optionIndex, getAuthenticationTool(),
				getServerDescriptionClass(), serverName);
		if (server == null) {
			throw new BadRequestException("Server does not exist: " + serverName);
		}
		return server;
	}

	@Override
	public List<String> getServerList(ServerOptionIndex optionIndex) throws StorageException {
		// Delegates to the utility, which keeps only the option entries that contain a slash.
		return AuthenticationToolUtils.getServerNames(getAuthenticationTool(), optionIndex);
	}

	@Override
	public abstract Class<ServerDescription> getServerDescriptionClass();

}
