package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.service.search.result.SearchHitBase;
import com.melnevo.service.search.result.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * SolmeRio Service that provides access to the search functionality.
 *
 * The Service can be queried with a GET request. The following 4 parameters can
 * be used:
 * <dl>
 * <dt><i>query</i></dt>
 * <dd>The search query string</dd>
 * <dt><i>page</i></dt>
 * <dd>The search results are paginated, one has the possibility to select a
 * page. The Default is the first page.</dd>
 * <dt><i>project</i></dt>
 * <dd>The search can be restricted to one project. By default the search
 * searches all projects.</dd>
 * <dt><i>source</i></dt>
 * <dd>Allows to filter out source types of the result, one can restrict the
 * search to commit messages or code. By default (if nothing is specified)
 * search in all sources.</dd>
 * </dl>
 *
 * The result is a single object of type {@link SearchResultContainer}
 */
@ASolmeRioService(id = "code-search", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Provides the possibility to search the indexed code base.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Results", description = "Return the results for the given query (single object of type SearchResultContainer)")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = SearchServiceBase.QUERY_PARAMETER_NAME, required = true, methods = EHttpMethod.GET, description = "The query string."),
		@ASolmeRioServiceParameterDoc(name = SearchServiceBase.PROJECT_PARAMETER_NAME, required = false, description = "The project the search should be restricted to."),
		@ASolmeRioServiceParameterDoc(name = SearchServiceBase.PAGE_PARAMETER_NAME, required = false, methods = EHttpMethod.GET, description = "Which page of the search results to return"),
		@ASolmeRioServiceParameterDoc(name = SearchServiceBase.SOURCE_PARAMETER_NAME, required = false, methods = EHttpMethod.GET, description = "In which sources to search. Can be applied multiple times. Possible values: code, issues, commits.") })
public class SearchService extends SearchServiceBase {
	/** Counts the total amount of search hits for the given query. */
	private int numberOfHits = 0;

	/**
	 * Contains all search hits (without any limitation on a maximal amount).
	 */
	private final List<SearchHitBase> searchHits = new ArrayList<>();

	/** Keeps track of which page the user wants to look at. */
	private int currentPage = 1;

	/**
	 * Specifies how many search results should be shown per page. and inferred
	 * how many pages will the results span throughout.
	 */
	private static final int RESULTS_PER_PAGE = 10;

	// Result state lives in instance fields, so this method and the helpers it calls depend on
	// running in that order on the same object.
	@Override
	public HttpResult processSearchQuery(HttpQuery query)
			throws StorageException, ServiceException {
		UserAliasLookup userAliasLookup = UserAliasLookup
				.createInstance(getGlobalStorageSystem());

		return serializeObjectToHttp(createSearchResult(query, userAliasLookup),
				query);
	}

	SearchResultContainer createSearchResult(HttpQuery query,
			UserAliasLookup userAliasLookup) throws StorageException,
			ServiceException {
		String searchQuery = query
				.getStringParameter(SearchServiceBase.QUERY_PARAMETER_NAME);
		// A missing or empty query returns an empty first page without opening any project index.
		if (StringUtils.isEmpty(searchQuery)) {
			return new SearchResultContainer(CollectionUtils.emptyList(), 0, 0,
					0);
		}

		// The page is read before searching so that a malformed page parameter fails early with
		// BadRequestException.
		setCurrentPage(query);

		fillSearchHits(SearchQuery.parse(searchQuery, getSources(query)),
				userAliasLookup);

		// Sort the search hits by their natural order.
		Collections.sort(searchHits);

		numberOfHits = searchHits.size();
		// The 10.0 matches RESULTS_PER_PAGE. For example, 23 hits give 3 pages, and 0 hits give 0,
		// which is raised to 1 below.
		int numberOfPages = (int) Math.ceil(numberOfHits / 10.0);
		int maxPage = Math.max(1, numberOfPages);

		// A page beyond the end is clamped to the last page rather than returning an empty page.
		currentPage = Math.min(currentPage, maxPage);

		return new SearchResultContainer(collectSearchResults(), numberOfHits,
				currentPage, maxPage);
	}

	/**
	 * After the search query has been performed and all search hits have been
	 * collected, only the legit results are collected.
	 */
	private List<SearchResult> collectSearchResults() throws StorageException {
		List<SearchResult> searchResults = new ArrayList<>();

		for (int i = 0; i < RESULTS_PER_PAGE; i++) {
			// Page 3 covers indexes 20 to 29. On the last page the bound check skips indexes past
			// the end.
			int index = i + (currentPage - 1) * RESULTS_PER_PAGE;
			if (index < searchHits.size()) {
				// The creation of the search result may fail, e.g. when
				// extracting the code content. So even a valid search hit may
				// produce no result.
				SearchResult result = searchHits.get(index)
						.createSearchResult();
				// Only hits on the current page are converted, so only their failures lower
				// numberOfHits. maxPage has already been computed from the count before these
				// failures.
				if (result != null) {
					searchResults.add(result);
				} else {
					// In this case the number of overall hits must be adapted
					// as well.
					numberOfHits--;
				}
			}
		}

		return searchResults;
	}

	/**
	 * Extract the page parameter. If not present the first page will be
	 * returned.
	 */
	private void setCurrentPage(HttpQuery query) throws BadRequestException {
		// A missing parameter defaults to 0, and this and negative values become page 1. The long
		// is narrowed to int before clamping.
		currentPage = Math.max(1,
				(int) query.getLongParameter(PAGE_PARAMETER_NAME, 0));
	}

	/**
	 * Retrieves and returns which sources should be searched. If no source
	 * parameter was specified all sources are searched. The source IDs of the
	 * specified sources are retrieved from {@link EQueryType}. If multiple
	 * sources are specified, all specified sources are searched.
	 */
	private static Set<EQueryType> getSources(HttpQuery query) {
		// Source ids that are not recognised are ignored. If every given id is unknown, the set is
		// empty, no token type passes the filter and there are no hits.
		if (query.getParameters().containsKey(SearchServiceBase.SOURCE_PARAMETER_NAME)
				&& query.getParameters().get(
						SearchServiceBase.SOURCE_PARAMETER_NAME).length > 0) {
			// determine which sources have been specified
			Set<EQueryType> sources = new HashSet<>();
			for (String id : query.getParameters().get(
					SearchServiceBase.SOURCE_PARAMETER_NAME)) {
				EQueryType queryType = EQueryType.getForID(id);
				if (queryType != null) {
					sources.add(queryType);
				}
			}
			return sources;
		}
		// if unset, search all
		return EnumSet.allOf(EQueryType.class);
	}

	/** Collects all search hits for the given query. */
	private void fillSearchHits(SearchQuery query, UserAliasLookup lookup)
			throws StorageException, ServiceException {
		// Projects may be listed by alias. The resolved id opens the storage, while the name as
		// listed is passed on to the hits.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		for (String projectOrAlias : getVisibleSearchedProjects()) {
			searchInProject(projectOrAlias,
					projectIndex.resolveAlias(projectOrAlias), query, lookup);
		}
	}

	/** Search within the given project. */
	private void searchInProject(String projectOrAlias, String projectId,
			SearchQuery query, UserAliasLookup lookup)
			throws StorageException {
		// Each project has its own storage partition, so all four indexes are opened from that
		// project's partition.
		SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystemProvider()
						.openStorageSystem(projectId));

		InvertedCodeSearchIndex invertedSearchIndex = projectPartition
				.openProjectIndex(InvertedCodeSearchIndex.class, null);
		// Token contents are read at the head of the project's default branch.
		TokenElementIndex tokenElementIndex = projectPartition
				.openProjectIndex(TokenElementIndex.class, "content",
						HistoryAccessOption
								.readHead(getDefaultBranchName(projectPartition)));
		IssueIndex issueIndex = projectPartition
				.openProjectIndex(IssueIndex.class, null);
		RepositoryLogIndex logIndex = projectPartition
				.openProjectIndex(RepositoryLogIndex.class, null);

		// Hits from all searched projects are gathered in one list and are sorted and paged
		// together afterwards.
		searchHits.addAll(query.performSearch(projectOrAlias, invertedSearchIndex,
				tokenElementIndex, issueIndex, logIndex, lookup));
	}

	/**
	 * Data structure that represents all information needed by the frontend.
	 */
	@ExportToJavaScript
	public static class SearchResultContainer {
		/** List of search results for each page. */
		@JsonProperty("results")
		List<SearchResult> results;

		/** Contains the total amount of hits that the query gave us. */
		@JsonProperty("numberOfHits")
		int numberOfHits;

		/** Specifies the current page, defaults to 1. */
		@JsonProperty("currentPage")
		int currentPage;

		/** Represents the total amount of all possible pages. */
		@JsonProperty("maxPage")
		int maxPage;

		/**
		 * maxPage is at least 1 when built by createSearchResult, even if there are no results.
		 */
		public SearchResultContainer(List<SearchResult> results,
				int numberOfHits, int currentPage, int maxPage) {
			this.results = results;
			this.numberOfHits = numberOfHits;
			this.currentPage = currentPage;
			this.maxPage = maxPage;
		}

		public List<SearchResult> getResults() {
			return results;
		}

		public int getCurrentPage() {
			return currentPage;
		}

		public int getMaxPage() {
			return maxPage;
		}
	}
}
