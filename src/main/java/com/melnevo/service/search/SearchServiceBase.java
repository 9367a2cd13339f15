package com.melnevo.service.search;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base service for all search based services.
 */
public abstract class SearchServiceBase extends SolmeRioServiceBase {

	/** The parameter with this name should take the requested project. */
	public static final String PROJECT_PARAMETER_NAME = "project";

	/** The request parameter for the query. */
	public static final String QUERY_PARAMETER_NAME = "query";

	/** The parameter for specifying which page is looked at. */
	public static final String PAGE_PARAMETER_NAME = "page";

	/** The parameter for specifying in which sources to search. */
	public static final String SOURCE_PARAMETER_NAME = "source";

	/**
	 * Allows to specify in which sources to search. Each value corresponds to
	 * one or more {@link com.melnevo.index.search.ESearchTokenSourceType}s.
	 */
	protected enum EQueryType {
		/**
		 * The ids are the accepted values of the source request parameter, and matching is
		 * case-sensitive.
		 */
		CODE("code"), ISSUES("issues"), COMMITS("commits");

		private String id;

		/** Creates a new object with the given ID. */
		EQueryType(String id) {
			this.id = id;
		}

		/**
		 * Returns the query type with the given ID and <code>null</code> if no
		 * such query type exists.
		 */
		public static EQueryType getForID(String id) {
			// A null or unknown id returns null, and callers skip such values.
			for (EQueryType b : EQueryType.values()) {
				if (b.id.equals(id)) {
					return b;
				}
			}
			return null;
		}
	}

	/** The project the search is restricted to, empty for a global search. */
	private String searchedProject = null;

	/**
	 * Returns whether this search request initiates a global search or a search
	 * that is restricted to a single project.
	 */
	private boolean isGlobalSearch() {
		// Both null and the empty string mean a search over all visible projects.
		return StringUtils.isEmpty(searchedProject);
	}

	/**
	 * Retrieves the list of projects wherein the user has read permission based
	 * on the current search invoking query.
	 */
	protected List<String> getVisibleSearchedProjects()
			throws StorageException, ServiceException {
		// A global search only returns projects the user can already see, so no separate
		// permission check is needed.
		if (isGlobalSearch()) {
			return getVisibleProjectsWithAliasResolution();
		}
		// checks if the user is allowed to read, otherwise exception thrown
		getPermissions().checkReadInProject(searchedProject);
		// otherwise return limiting list of projects
		return Arrays.asList(searchedProject);
	}

	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		// The project must be stored before processSearchQuery runs, because
		// getVisibleSearchedProjects reads it during the search. An absent parameter means a
		// global search.
		searchedProject = query.getStringParameter(PROJECT_PARAMETER_NAME);
		return processSearchQuery(query);
	}

	/**
	 * Processes the search query after the searched project has been read
	 * from it.
	 */
	protected abstract HttpResult processSearchQuery(HttpQuery query)
			throws ServiceException, StorageException;
}
