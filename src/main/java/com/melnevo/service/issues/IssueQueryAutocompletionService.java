/*
 * Answers GET requests carrying a partial issue query in the token parameter with completion
 * suggestions. It checks project read access, requires the GET method and the parameter, then
 * passes the term to an IndexAutocompleter built over the project's issue history index together
 * with a small map of extra suggestions. The AutocompletionResult is serialized as the response.
 */
package com.melnevo.service.issues;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service to use in autocompletion for issue queries.
 */
@ASolmeRioService(id = "issue-query-ac", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Suggests autocompletion values for queries")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description = "Returns a list of autocompletion values for queries.")
public class IssueQueryAutocompletionService extends SolmeRioServiceBase {

	/** query parameter name. */
	private static final String QUERY_TERM_PARAMETER_NAME = "token";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET);
		// A request without the token parameter fails here, before the history index is opened.
		query.requireParameter(QUERY_TERM_PARAMETER_NAME);
		String queryTerm = query.getStringParameter(QUERY_TERM_PARAMETER_NAME);

		IssueHistoryIndex historyIndex = openProjectIndex(IssueHistoryIndex.class, null);

		// simple suggestion for some special fields.
		Map<String, List<String>> suggestions = new HashMap<>();
		// Fixed extra suggestions keyed by field name: for the assignee and author fields the
		// query function currentUser() is offered alongside whatever the index itself supplies.
		suggestions.put("assignee", Collections.singletonList("currentUser()"));
		suggestions.put("author", Collections.singletonList("currentUser()"));

		// A new autocompleter is created per request over the history index, with the special
		// suggestions above and an empty second map.
		AutocompletionResult completions = new IndexAutocompleter(historyIndex, suggestions, Collections.emptyMap(), 10)
				.getSuggestions(queryTerm);

		return serializeObjectToHttp(completions, query);
	}

}
