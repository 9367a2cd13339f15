/*
 * Maps each alias or username in a posted JSON string array to that user's Web-UI string. The
 * output keeps the input order and length, and entries that cannot be resolved are echoed back
 * unchanged. A single UserAliasLookup, created from the global storage system, serves all entries
 * of one request.
 */
package com.melnevo.service.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Resolve a list of aliases or usernames to their Web-UI Strings. All user for
 * which is not found in the index, the same value is returned back as string.
 */
@ASolmeRioServiceDoc(description = "Resolves a username or a alias to a Web-UI string.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "List<String>", description = "Returns the Web-UI usernames for the supplied aliases or usernames given as array in the body. For users which cannot be resolved, the supplied value is returned back.")
@ASolmeRioService(id = "username-resolution", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
public class UserAliasResolutionService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		// A missing body is rejected by the null-checking parse, and the length test below rejects
		// an empty array.
		String[] aliases = parseObjectFromHttpWithNullCheck(query, String[].class);
		if (aliases.length == 0) {
			throw new InternalServiceException("Expected an array of aliases in the request body");
		}

		// The lookup is created once and reused for every alias in the loop.
		UserAliasLookup userLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		List<String> users = new ArrayList<>();
		for (String alias : aliases) {
			// With input ["a", "b"] where only "a" resolves, the response is [Web-UI string of a's
			// user, "b"].
			User resolvedUser = userLookup.resolveUserAndSanitize(alias);
			if (resolvedUser != null) {
				users.add(resolvedUser.toWebUIString());
			} else {
				users.add(alias);
			}
		}

		// The list is serialized in input order, so the client can pair results with its aliases
		// by position.
		return serializeObjectToHttp(users, query);
	}
}
