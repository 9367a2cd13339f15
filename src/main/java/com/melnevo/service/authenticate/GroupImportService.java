/*
 * Imports the users of one group from a remote authentication server. Access and parameter checks,
 * strategy execution and serialization of the result all come from the base class. This class only
 * selects the provider's group import strategy, built from the server options, the external
 * credentials index, the server name and the logger.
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service import all users from a group with a remote authentication tool.
 */
@ASolmeRioService(id = "import-group", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for importing Melnevo groups from a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> containing names of imported users from the imported group", description = "Imports one group from a remote server.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "group", description = "The name of the group that should be imported.", required = true) })
public class GroupImportService extends AuthenticationToolServiceBase {

	// Called by the base process after the administrative check and the server-type lookup; the
	// external credentials index is opened on each call.
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider provider,
																		  String serverName, ServerOptionIndex serverOptionIndex) throws StorageException, BadRequestException {
		// The base class requires only server-name and server-type, so the group parameter is not
		// checked before this strategy is created; the strategy receives the whole query when the
		// base class runs it.
		return provider.createGroupImportStrategy(serverOptionIndex, openGlobalIndex(
				ExternalCredentialsIndex.class, null), serverName, getLogger());
	}

}
