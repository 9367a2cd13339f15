/*
 * Synchronizes groups with a remote authentication server, either a single named group or all of
 * them. The base class performs the administrative access check, requires server-name and
 * server-type, runs the strategy and serializes what it returns. This class only selects the
 * provider's group synchronization strategy. It hands that strategy the server options, the
 * external credentials index, the server name and the logger.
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
 * Service to synchronize one group, or all groups with a remote authentication
 * tool.
 */
@ASolmeRioService(id = "synchronize-groups", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for synchronizing all groups in Melnevo with a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> containing names of synchronized groups" +
		" or String with the synchronized group name", description = "Synchronizes all groups with a remote server. "
		+ "Will also automatically update all users in the groups."
		+ "In case groups are deleted on the server, the process will remove all users (and additional remote "
		+ "server information) from them, but will not delete them, in order to preserve access rights."
		+ "Supports synchronization of a single group.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "group", description = "The name of that group that should be synchronized.", required = false) })
public class GroupSynchronizeService extends AuthenticationToolServiceBase {

	// Called by the base process after the provider has been resolved from server-type; nothing
	// about the optional group parameter is decided here.
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider provider, String serverName, ServerOptionIndex serverOptionIndex) throws StorageException, BadRequestException {
		// Opened on each call and handed to the strategy together with the server options the base
		// class already opened.
		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);
		// Because the base class requires only server-name and server-type, a request without
		// group passes its checks; the strategy then gets the whole query, including group if
		// present.
		return provider.createGroupSynchronizeStrategy(serverOptionIndex,
				externalCredentialsIndex, serverName, getLogger());
	}

}
