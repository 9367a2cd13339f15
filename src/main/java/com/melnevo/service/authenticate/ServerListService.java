/*
 * Answers a GET request with the names of configured authentication servers, either for one tool
 * type or for every external type. process checks the view permission, reads the optional
 * server-type parameter and opens the server option index, then hands the index to one of two
 * private helpers. Both helpers ask the tool's provider for its server list from that index and
 * serialize the result. With no type given the result is a map from lower-case type name to names;
 * with a type it is a bare list.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Service for obtaining configured server list.
 */
@ASolmeRioService(id = "list-authentication-servers", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for listing configured authentication servers.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Either a List<String> containing names of available servers for a given type "
		+ "or a Map<String,List<String>> that maps server types to a list of available servers.", description = "Returns a list of all available authentication servers.")
@ASolmeRioServiceParameterDoc(name = ServerListService.SERVER_TYPE_PARAMETER_NAME, description = "The server type for which all servers should be listed. If not set all servers for all types are listed.")
public class ServerListService extends SolmeRioServiceBase {

	/**
	 * The server type parameter name.
	 */
	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked before the parameter is read or storage is opened, so a denied request stops
		// before the index is touched.
		getPermissions().checkViewAuthenticationServers();

		// Null when the parameter is absent, which selects the all-types listing below.
		String serverType = query.getStringParameter(SERVER_TYPE_PARAMETER_NAME);

		// Opened once here and passed to whichever branch runs.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());

		if (serverType == null) {
			return processListAllServers(query, optionIndex);
		}

		// The lookup ignores case, so "LDAP" and "ldap" pick the same constant; a name matching no
		// constant gives null.
		EAuthenticationTool tool = EnumUtils.valueOfIgnoreCase(EAuthenticationTool.class, serverType);

		if (tool == null) {
			throw new BadRequestException("Authentication tool '" + serverType + "' not supported!");
		}

		// This path does not check isExternal, so any known tool type can be listed by name,
		// including ones the all-types listing leaves out.
		return processListServersOfType(query, optionIndex, tool);
	}

	/**
	 * Returns a map of all server types with the servers of this type.
	 */
	private HttpResult processListAllServers(HttpQuery query, ServerOptionIndex optionIndex) throws StorageException {
		Map<String, List<String>> serverLists = new HashMap<String, List<String>>();

		// Every constant is visited, but only external ones get an entry, so a local-only tool
		// never appears as a key.
		for (EAuthenticationTool serverType : EAuthenticationTool.values()) {
			// don't include local authentication in server list
			if (serverType.isExternal()) {
				IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);

				// Keys are the lower-cased constant names, a form the case-insensitive server-type
				// parameter also accepts.
				serverLists.put(serverType.name().toLowerCase(), toolProvider.getServerList(optionIndex));
			}
		}
		return serializeObjectToHttp(serverLists, query);
	}

	/**
	 * Returns the server list for a specific type.
	 */
	private HttpResult processListServersOfType(HttpQuery query, ServerOptionIndex optionIndex,
			EAuthenticationTool serverType) throws StorageException {
		IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);

		List<String> serverNames = toolProvider.getServerList(optionIndex);
		// A single list, not wrapped in a map, so the response shape depends on whether
		// server-type was sent.
		return serializeObjectToHttp(serverNames, query);
	}
}
