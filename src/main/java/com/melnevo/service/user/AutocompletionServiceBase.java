package com.melnevo.service.user;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class for auto completion services. Querying is done in two steps
 * (filtering for all entries whose string representation matches the query
 * String and sorting them). Since those steps depend on the object to work on,
 * it is only possible through generics to cleanly separate the post query work
 * from entry retrieval, which is done in subclasses through {@link #getResults}
 * (to always return some list of entries) and in filter and sort methods.
 * <p>
 * The generic type provides an interface to work on the given objects and must
 * provide a {@code toString} method.
 *
 */
@ASolmeRioServiceMethodDoc(description = "Returns auto completion suggestions for a given set of results.", method = EHttpMethod.GET, returnValue = "List<String>")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(description = "The query parameter to do the search. Can be part of result or a regex.", name = AutocompletionServiceBase.QUERY_PARAMETER, methods = EHttpMethod.GET),
		@ASolmeRioServiceParameterDoc(description = "How many suggestions should be returned.", name = AutocompletionServiceBase.MAX_RESULTS_PARAMETER, methods = EHttpMethod.GET),
		@ASolmeRioServiceParameterDoc(description = "Whether the query parameter is a regex or not.", name = AutocompletionServiceBase.REGEX_PARAMETER, methods = EHttpMethod.GET) })
public abstract class AutocompletionServiceBase<T> extends SolmeRioServiceBase {

	/** Request parameter to give the query term. */
	protected static final String QUERY_PARAMETER = "token";

	/** Request parameter to give the maximum number of results. */
	protected static final String MAX_RESULTS_PARAMETER = "max_matches";

	/** Request parameter to give whether the query term is a regex. */
	protected static final String REGEX_PARAMETER = "regex";

	/** The maximal number of suggestions to return. */
	private static final int MAX_SUGGESTIONS = 50;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		// Only the query term is required. The maximum count falls back to MAX_SUGGESTIONS (50),
		// and a missing regex flag is read as a plain substring search.
		query.requireParameter(QUERY_PARAMETER);

		String queryTerm = query.getStringParameter(QUERY_PARAMETER);
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, MAX_SUGGESTIONS);
		boolean regex = query.getBooleanParameter(REGEX_PARAMETER);
		// The predicate is built once per request, so a regex is compiled only once rather than
		// once per entry.
		Predicate<T> filter = getFilter(queryTerm, regex);

		// Subclasses return every visible entry, and filtering, sorting and truncation are left to
		// filterByQuerySearchTerm.
		List<T> results = getResults();
		return serializeObjectToHttp(filterByQuerySearchTerm(filter, results, maxResults), query);
	}

	/** Returns all entities to search in. */
	protected abstract List<T> getResults() throws StorageException;

	/** Filter an object by the search term. */
	protected abstract List<String> filterByQuerySearchTerm(Predicate<T> filter, List<T> results, int maxResults);

	/**
	 * Converts the given query term to a Java 8 predicate.
	 *
	 * @param queryTerm
	 *            The query term.
	 * @param regex
	 *            Whether the query term should be interpreted as Regex.
	 */
	private Predicate<T> getFilter(String queryTerm, boolean regex) {
		if (regex) {
			Pattern pattern;
			try {
				// Regex matching ignores case, including non-ASCII letters, to match the
				// case-insensitive substring branch.
				pattern = Pattern.compile(queryTerm, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			} catch (PatternSyntaxException exception) {
				// An unparsable regex yields a predicate that rejects everything, so a half-typed
				// pattern gives an empty list instead of an error.
				return ignore -> false;
			}
			// find() matches anywhere in the string; for example, "ad" matches "Jane Admin".
			return result -> pattern.matcher(result.toString()).find();
		}

		// Substring matching on lower-cased strings; an empty term matches every entry.
		return result -> result.toString().toLowerCase().contains(queryTerm.toLowerCase());
	}

}
