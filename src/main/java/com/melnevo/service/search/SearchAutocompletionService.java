package com.melnevo.service.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Provides auto-completions for the search. */
@ASolmeRioService(id = "search-autocomplete", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service that provides possible completions for a query. "
		+ "The interface is implicitly defined by the requirements of the Google Closure auto-completer.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "list of strings with suggestions.", description = "Returns the suggestions.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "token", required = true, description = "The string/query that should be auto-completed."),
		@ASolmeRioServiceParameterDoc(name = "project", required = false, description = "The project the search should be restricted to."),
		@ASolmeRioServiceParameterDoc(name = "max_matches", required = false, description = "The maximal number of matches to return. Defaults to 10.") })
public class SearchAutocompletionService extends SearchServiceBase {

	/** Prefix for a file suggestion. */
	private static final String FILE_SUGGESTION_QUERY_PREFIX = "file:";

	/** Prefix for a revision. */
	private static final String REVISION_SUGGESTION_QUERY_PREFIX = "rev:";

	/** Prefix for a issue. */
	private static final String ISSUE_SUGGESTION_QUERY_PREFIX = "issue:";

	/** Separator between the parts of a revision or issue suggestion. */
	private static final String SUGGESTION_QUERY_SEPARATOR = " \u2022 ";

	/** {@inheritDoc} */
	@Override
	public HttpResult processSearchQuery(HttpQuery query) throws ServiceException, StorageException {

		String token = query.getParameters().get("token")[0];

		int maxMatches = (int) query.getLongParameter("max_matches", 10L);

		List<String> result = determineSuggestions(token, maxMatches);

		// need to cut result, because we may retrieve too many matches
		if (result.size() > maxMatches) {
			result = result.subList(0, maxMatches);
		}

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Determines auto-completion suggestions for the given query string.
	 *
	 * @param token
	 *            Query to search for.
	 * @param numSuggestions
	 *            Max number of suggestions that should be returned.
	 * @return List of suggestions
	 */
	private List<String> determineSuggestions(String token, int numSuggestions)
			throws StorageException, ServiceException {

		ProjectIndex projIndex = openGlobalIndex(ProjectIndex.class, null);

		Set<String> uniqueSuggestions = new HashSet<>();

		if (token.startsWith(FILE_SUGGESTION_QUERY_PREFIX)) {
			uniqueSuggestions = determineFileSuggestions(token.substring(FILE_SUGGESTION_QUERY_PREFIX.length()),
					numSuggestions, projIndex, true);
		} else if (token.startsWith(REVISION_SUGGESTION_QUERY_PREFIX)) {
			uniqueSuggestions = determineRevisionSuggestions(token.substring(REVISION_SUGGESTION_QUERY_PREFIX.length()),
					numSuggestions, projIndex);
		} else if (token.startsWith(ISSUE_SUGGESTION_QUERY_PREFIX)) {
			uniqueSuggestions = determineIssueSuggestions(token.substring(ISSUE_SUGGESTION_QUERY_PREFIX.length()),
					numSuggestions, projIndex);
		} else {

			// handle multi-part queries
			String prefix;
			int idx = token.lastIndexOf(" ");
			if (idx < 0) {
				prefix = "";
			} else {
				prefix = token.substring(0, idx + 1);
				token = token.substring(prefix.length());
			}

			uniqueSuggestions = determineFileSuggestions(token, numSuggestions, projIndex, false);

			return CollectionUtils.map(CollectionUtils.sort(uniqueSuggestions), s -> prefix + s);
		}

		return CollectionUtils.sort(uniqueSuggestions);
	}

	/**
	 * Determines file suggestions for the given token.
	 *
	 * @param token
	 *            Query to search for.
	 * @param numSuggestions
	 *            Max number of suggestions that should be returned.
	 * @param projIndex
	 *            Project index
	 * @param fileSearchOnlyPathMatches
	 *            If this is true, file:query will suggest only paths. Otherwise, file:query will suggest both paths and
	 *            tokens.
	 */
	private Set<String> determineFileSuggestions(String token, int numSuggestions, ProjectIndex projIndex,
			boolean fileSearchOnlyPathMatches) throws StorageException, ServiceException {

		if (token.length() < 2) {
			return Collections.emptySet();
		}

		Set<String> allSuggestions = new HashSet<>();

		for (String p : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projIndex.resolveAlias(p)));

			InvertedCodeSearchIndex invertedSearchIndex = projectPartition.openProjectIndex(
					InvertedCodeSearchIndex.class, (HistoryAccessOption) null);

			List<SearchToken> tokens = invertedSearchIndex.getTokensByPrefix(token.toLowerCase(), numSuggestions);

			convertSearchTokensToSuggestions(tokens, fileSearchOnlyPathMatches, p, allSuggestions);

			PathLookupIndex pathLookupIndex = projectPartition.openProjectIndex(PathLookupIndex.class,
					HistoryAccessOption.readHead(getDefaultBranchName(projectPartition)));

			List<String> paths = pathLookupIndex.lookupSuffix(token);

			for (String path : paths) {
				allSuggestions.add(createFileSuggestion(p, path));
			}

			CollectionUtils.sort(allSuggestions);

			if (allSuggestions.size() >= numSuggestions) {
				return allSuggestions;
			}
		}

		return allSuggestions;
	}

	/**
	 * Determines revision suggestions for the given token.
	 *
	 * @param token
	 *            Query to search for.
	 * @param numSuggestions
	 *            Max number of suggestions that should be returned.
	 * @param projIndex
	 *            Project index
	 */
	private Set<String> determineRevisionSuggestions(String token, int numSuggestions, ProjectIndex projIndex)
			throws ServiceException, StorageException {

		if (token.length() < 2) {
			return Collections.emptySet();
		}

		Set<String> allSuggestions = new HashSet<>();

		for (String p : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projIndex.resolveAlias(p)));
			RepositoryLogIndex index = projectPartition.openProjectIndex(RepositoryLogIndex.class,
					(HistoryAccessOption) null);

			List<RepositoryLogEntry> entries = index.getEntries(index.getOldestTimestamp(),
					index.getNewestTimestamp() + 1);

			for (RepositoryLogEntry entry : entries) {
				String revision = entry.getRevision();
				if (revision.startsWith(token)) {
					allSuggestions.add(REVISION_SUGGESTION_QUERY_PREFIX + revision + SUGGESTION_QUERY_SEPARATOR + p
							+ SUGGESTION_QUERY_SEPARATOR + entry.getRepositoryIdentifier());
				}

				if (allSuggestions.size() >= numSuggestions) {
					return allSuggestions;
				}
			}
		}

		return allSuggestions;
	}

	/**
	 * Determines issue suggestions for the given token.
	 *
	 * @param token
	 *            Query to search for.
	 * @param numSuggestions
	 *            Max number of suggestions that should be returned.
	 * @param projIndex
	 *            Project index
	 */
	private Set<String> determineIssueSuggestions(String token, int numSuggestions, ProjectIndex projIndex)
			throws StorageException, ServiceException {

		if (token.length() < 2) {
			return Collections.emptySet();
		}

		Set<String> allSuggestions = new HashSet<>();

		for (String p : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projIndex.resolveAlias(p)));

			IssueIndex index = projectPartition.openProjectIndex(IssueIndex.class, (HistoryAccessOption) null);

			PairList<String, MelnevoIssue> issues = index.getEntriesStartingWith(Arrays.asList(token));

			for (String issue : issues.getFirstList()) {
				allSuggestions.add(ISSUE_SUGGESTION_QUERY_PREFIX + issue + SUGGESTION_QUERY_SEPARATOR + p);
				if (allSuggestions.size() >= numSuggestions) {
					return allSuggestions;
				}
			}
		}

		return allSuggestions;
	}

	/**
	 * Determines file suggestions for the given tokens.
	 *
	 * @param tokens
	 *            Search tokens that should be converted to suggestions.
	 * @param onlyPathMatches
	 *            If this is true, only tokens that were matched in the file path are converted.
	 * @param project
	 *            Project of the token.
	 * @param suggestions
	 *            Out parameter that contains all suggestions.
	 */
	private static void convertSearchTokensToSuggestions(List<SearchToken> tokens, boolean onlyPathMatches,
			String project, Set<String> suggestions) {
		for (SearchToken token : tokens) {
			if (token.getSourceType() == ESearchTokenSourceType.PATH) {
				suggestions.add(createFileSuggestion(project, token.getSourceName()));
			}

			if (!onlyPathMatches) {
				suggestions.add(token.getText());
			}
		}
	}

	/**
	 * Creates file suggestion.
	 *
	 * @param project
	 *            Project of the suggestion.
	 * @param path
	 *            Path of the suggestion.
	 */
	private static String createFileSuggestion(String project, String path) {
		return FILE_SUGGESTION_QUERY_PREFIX + project + "/" + path;
	}
}
