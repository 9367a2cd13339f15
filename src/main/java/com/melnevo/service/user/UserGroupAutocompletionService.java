/*
 * Supplies user groups to the shared autocompletion flow. getResults returns the groups visible to
 * the caller, and filterByQuerySearchTerm keeps the groups accepted by the base class's predicate.
 * The predicate tests each group's toString, which is also the form returned to the client.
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
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;

/**
 * Returns auto completion suggestions for Melnevo user groups.
 */
@ASolmeRioService(id = "user-group-search-autocomplete", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for retrieving user group information.")
@ASolmeRioServiceMethodDoc(description = "Returns auto completion suggestions for Melnevo user groups.", method = EHttpMethod.GET, returnValue = "List<String>")
public class UserGroupAutocompletionService extends AutocompletionServiceBase<UserGroup> {

	@Override
	protected List<String> filterByQuerySearchTerm(Predicate<UserGroup> filter, List<UserGroup> userGroups,
			int maxResults) {
		// toString is both the sort key and the output, so the suggestions come back in ascending
		// string order and are cut to maxResults only after sorting.
		return userGroups.stream().filter(filter).sorted(Comparator.comparing(UserGroup::toString)).limit(maxResults)
				.map(UserGroup::toString).collect(Collectors.toList());
	}

	@Override
	protected List<UserGroup> getResults() throws StorageException {
		// Only groups visible to the caller's permissions are candidates.
		return getPermissions().getVisibleGroups(openGlobalIndex(UserGroupIndex.class, null));
	}
}
