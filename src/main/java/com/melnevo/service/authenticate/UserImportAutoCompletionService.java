/*
 * Supplies the auto-completion strategy for the user-auto-completion web UI service. Given the
 * provider chosen for a server type, it asks that provider for a strategy bound to the named
 * server, the server option index and this service's logger. The three services in this package
 * that extend AuthenticationToolServiceBase differ only in which provider factory method they call
 * and in their documented parameters.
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
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for providing auto-completion suggestions for the users while importing them from an external authentication
 * server.
 */
@ASolmeRioService(id = "user-auto-completion", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for providing username auto-completion suggestions.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The suggested usernames.", description = "Returns a list of suggested usernames for auto-completion.")
@ASolmeRioServiceParameterDocs({
		// Same server-name and server-type pair as the import and synchronize services; only input
		// is specific to this service.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = "The name of the remote server.", required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = "The type of the remote server (e.g. ldap or crowd).", required = true),
		@ASolmeRioServiceParameterDoc(name = "input", description = "The current input that should be auto-completed.", required = true) })
public class UserImportAutoCompletionService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
			String serverName, ServerOptionIndex optionIndex) throws StorageException, BadRequestException {
		// The cast requires the provider's returned object to be an
		// AuthenticationToolServiceStrategyBase; any other type fails here with
		// ClassCastException.
		return (AuthenticationToolServiceStrategyBase<?>) toolProvider.createUserAutoCompletionStrategy(optionIndex,
				serverName, getLogger());
	}
}
