/*
 * Supplies users to the shared autocompletion flow. The base class builds the match predicate from
 * the request and calls getResults, which returns the users visible to the caller. It then calls
 * filterByQuerySearchTerm, which turns the matching users into Web-UI strings.
 */
package com.melnevo.service.user;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Returns auto completion suggestions for Melnevo users.
 */
@ASolmeRioService(id = "user-search-autocomplete", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for retrieving user information.")
@ASolmeRioServiceMethodDoc(description = "Returns auto completion suggestions for Melnevo users. The users are formatet as Firstname Lastname [username].", method = EHttpMethod.GET, returnValue = "List<String>")
public class UserAutocompletionService extends AutocompletionServiceBase<User> {

	@Override
	protected List<String> filterByQuerySearchTerm(Predicate<User> filter, List<User> users, int maxResults) {
		// The limit is applied after sorting by full name. So with maxResults 2, the two matches
		// that sort first by full name are returned, not the first two found.
		return users.stream().filter(filter).sorted(Comparator.comparing(User::getFullName)).limit(maxResults)
				.map(User::toWebUIString).collect(Collectors.toList());
	}

	@Override
	protected List<User> getResults() throws StorageException {
		// Only users visible to the caller's permissions are offered as candidates.
		return getPermissions().getVisibleUsers(openGlobalIndex(UserIndex.class, null));
	}
}
