/*
 * Supplies the synchronize strategy for the synchronize-users service, having the given provider
 * build it for the named server from the server option index and this service's logger. It
 * documents only the server-name and server-type parameters, with no per-user input, and its
 * documented result is the list of updated user names.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for synchronizing the Melnevo database with an external authentication server.
 */
@ASolmeRioService(id = "synchronize-users", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for synchronizing all users in Melnevo with a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> names of updated users", description = "Synchronizes all users with a remote server.")
@ASolmeRioServiceParameterDocs({
		// These are the only documented parameters; unlike import and auto-completion there is no
		// third one naming a user or an input.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = "The name of the remote server.", required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = "The type of the remote server (e.g. ldap or crowd).", required = true) })
public class UserSynchronizeService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
			String serverName, ServerOptionIndex optionIndex) throws StorageException, BadRequestException {
		// The createUserSynchronizeStrategy result is cast to the wildcard strategy type, so it
		// must be an AuthenticationToolServiceStrategyBase.
		return (AuthenticationToolServiceStrategyBase<?>) toolProvider.createUserSynchronizeStrategy(optionIndex,
				serverName, getLogger());
	}
}
