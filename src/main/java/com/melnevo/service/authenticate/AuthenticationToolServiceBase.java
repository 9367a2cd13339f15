/*
 * Runs an administrative operation against a remote authentication server and returns the result
 * serialized for the client. process first checks access and the two required parameters. It then
 * resolves the server type to a provider and opens the global server option, user group and user
 * indexes. The subclass's getServiceStrategy picks the operation, and the chosen strategy runs
 * with the query, the indexes and the message broker. Subclasses supply only getServiceStrategy,
 * so every operation shares the same checks, error mapping and serialization.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Superclass for all AuthenticationTool services to reduce code redundancy and
 * to extract common functionality.
 */
public abstract class AuthenticationToolServiceBase extends SolmeRioServiceBase {

	/** Parameter description used for {@link ASolmeRioService} annotation. */
	public static final String SERVER_NAME_PARAMETER_DESCRIPTION = "The name of the remote server.";

	/** Parameter description used for {@link ASolmeRioService} annotation. */
	public static final String SERVER_TYPE_PARAMETER_DESCRIPTION = "The type of the remote server (e.g. ldap or crowd).";

	@Override
	public HttpResult process(HttpQuery query) throws InternalServiceException, ServiceException, StorageException {
		// Runs before any parameter is read, so a caller without administrative access, or a
		// request missing server-name or server-type, is rejected before any index is opened or
		// any provider is looked up.
		checkPreconditions(query);

		String serverName = query.getStringParameter("server-name");
		// The type is matched without regard to letter case, so names that differ only in case
		// resolve to the same constant; an unknown name ends the request with a
		// BadRequestException.
		EAuthenticationTool authenticationTool = getAuthenticationTool(query.getStringParameter("server-type"));

		// Opened once per request and shared by strategy creation and strategy execution, so both
		// work on the same index handles.
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);

		IAuthenticationToolProvider provider = AuthenticationToolUtils.getProvider(authenticationTool);
		// This is the only point where subclasses differ: each one asks the provider for a
		// different strategy for the named server.
		AuthenticationToolServiceStrategyBase<?> serviceStrategy = getServiceStrategy(provider, serverName,
				serverOptionIndex);

		try {
			// The strategy reads its own operation-specific parameters from the query; whatever
			// object it returns becomes the response body.
			Object responseData = serviceStrategy.process(query, serverOptionIndex, userGroupIndex, userIndex,
					getServiceInfo().getMessageBroker());
			return serializeObjectToHttp(responseData, query);
		} catch (AuthenticationToolServiceException e) {
			throw new InternalServiceException(
					"Communication with authentication tool failed (" + e.getMessage() + ").", e);
		}
	}

	/**
	 * Returns the correct {@link AuthenticationToolServiceStrategyBase}
	 * depending on the implementation.
	 */
	protected abstract AuthenticationToolServiceStrategyBase<?> getServiceStrategy(
			IAuthenticationToolProvider authenticationTool, String serverName, ServerOptionIndex serverOptionIndex)
			throws StorageException, BadRequestException;

	/**
	 * The permission check comes first, so a non-administrator gets an access error even when
	 * parameters are also missing.
	 */
	private void checkPreconditions(HttpQuery query) throws ServiceException, BadRequestException {
		getPermissions().checkAccessAdministrativeServices();
		query.requireParameter("server-name");
		query.requireParameter("server-type");
	}

	/**
	 * A null result from the case-insensitive lookup means no constant matched; it becomes a
	 * BadRequestException that echoes the requested name.
	 */
	private static EAuthenticationTool getAuthenticationTool(String authenticationToolName) throws BadRequestException {
		EAuthenticationTool authenticationTool = EnumUtils.valueOfIgnoreCase(EAuthenticationTool.class,
				authenticationToolName);
		if (authenticationTool == null) {
			throw new BadRequestException("Authentication tool does not exist: " + authenticationToolName);
		}
		return authenticationTool;
	}

}
