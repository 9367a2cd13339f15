/*
 * Supplies the user import strategy for the import-user service, asking the given provider to
 * build one for the named server from the server option index and this service's logger. Unlike
 * the synchronize service, which covers all users, this one documents a user parameter naming the
 * single account to import.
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
 * Service for importing a single melnevo user from an external authentication server.
 */
@ASolmeRioService(id = "import-user", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for importing Melnevo users from a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The name of the imported user.", description = "Imports one user from a remote server. ")
@ASolmeRioServiceParameterDocs({
		// Shares server-name and server-type with the other strategy services; user is the only
		// parameter specific to this service.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = "The name of the remote server.", required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = "The type of the remote server (e.g. ldap or crowd).", required = true),
		@ASolmeRioServiceParameterDoc(name = "user", description = "The name of the user that should be imported.", required = true) })
public class UserImportService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
			String serverName, ServerOptionIndex optionIndex) throws StorageException, BadRequestException {
		// Same cast rule as the other strategy services: the provider must return an
		// AuthenticationToolServiceStrategyBase, or a ClassCastException is thrown here.
		return (AuthenticationToolServiceStrategyBase<?>) toolProvider.createUserImportStrategy(optionIndex, serverName,
				getLogger());
	}
}
