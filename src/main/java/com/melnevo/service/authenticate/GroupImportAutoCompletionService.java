/*
 * Provides group name suggestions for the web UI, drawn from a remote authentication server. The
 * base class does the administrative access check and the server-name and server-type checks, then
 * runs the strategy and serializes its result. This class only picks the provider's
 * auto-completion strategy. It hands that strategy the server options, the external credentials
 * index, the server name and the logger. The input parameter documented on the class is not read
 * in this class.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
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
 * Service to allow the WebUI to query for all possible groups, in order to
 * import them.
 */
@ASolmeRioService(id = "group-auto-completion", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for providing group name auto-completion suggestions.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The suggested group names.", description = "Returns a list of suggested group names for auto-completion.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "input", description = "The current input that should be auto-completed.", required = true) })
public class GroupImportAutoCompletionService extends AuthenticationToolServiceBase {

	// Called by the base process once the server type has been resolved to a provider; the
	// external credentials index is opened here on each call, in addition to the indexes the base
	// class opens.
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider provider,
																		  String serverName, ServerOptionIndex serverOptionIndex) throws StorageException, BadRequestException {
		// The returned strategy is run by the base class with the full query, so it sees the input
		// parameter along with server-name and server-type.
		return provider.createGroupAutoCompletionStrategy(serverOptionIndex, openGlobalIndex(
				ExternalCredentialsIndex.class, null), serverName, getLogger());
	}

}
