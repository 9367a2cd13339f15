/*
 * Serves repository log entries from the project's repository-log index, passed through a filter
 * built per request. The query-check step reads the users list, author alias lookup and privacy
 * flag into fields. The inner filter then reads those fields together with the set of commit
 * timestamps that have analysis progress. Filtering therefore relies on the check step having run
 * first in the same request; before it, aliasLookup is still null.
 */
package org.solmerio.engine.service.repository;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.base.ITimestampFilter;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.RevisionAnalysisProgress;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.timestamped.TimestampedIndexQueryServiceBase;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns repository log entries older or newer than a specified timestamp.
 */
@ASolmeRioService(id = "repository-log-cutoff/", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns repository log entries that are older or newer than a specified timestamp.")
@ASolmeRioServiceParameterDoc(name = "privacy-aware", description = "Optional parameter that controls whether only repository log \tentries are returned where the current user was the committer. This defaults to false.", methods = EHttpMethod.GET, required = false)
public class RepositoryLogCutoffService extends
		TimestampedIndexQueryServiceBase<RepositoryLogEntry> {

	/** Set of allowed user IDs */
	private final Set<String> users = new HashSet<>();

	/** User alias lookup facilitating the resolution of author IDs */
	private UserAliasLookup aliasLookup;

	/** Only entries where user is committer are returned */
	private boolean privacyAware = false;

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query)
			throws ServiceException, StorageException {
		getPermissions().checkRead();
		// The users parameter is a comma-separated list of user IDs, so "alice,bob" adds both;
		// leaving it out keeps the set empty, which later means no author restriction.
		String usersString = query.getStringParameter("users");
		if (usersString != null) {
			users.addAll(Arrays.asList(usersString.split(",")));
		}
		// Resolves commit authors to user IDs so they can be compared with the requested users.
		aliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		privacyAware = query.getBooleanParameter("privacy-aware");
	}

	/** {@inheritDoc} */
	@Override
	protected RepositoryLogIndex getIndex() throws StorageException {
		return openIndexInProject("repository-log",
				RepositoryLogIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected ITimestampFilter<RepositoryLogEntry> createFilter() {
		// Revisions are keyed by their commit timestamp as a decimal string, matching how the
		// filter converts each entry's timestamp.
		Set<String> filteredRevisions = new HashSet<>();
		try {
			for (RevisionAnalysisProgress progress : openIndexInProject(
					"analysis-progress", AnalysisProgressIndex.class, null)
					.getProgress()) {
				filteredRevisions.add(Long.toString(progress.getCommit()
						.getTimestamp()));
			}
		} catch (StorageException e) {
			// On a storage failure the error is only logged and the filter is built from whatever
			// was collected, which can be an empty set that excludes no revision.
			getLogger().error("Could not filter revisions: " + e.toString(), e);
		}

		return new UserAndRevisionFilter(filteredRevisions);
	}

	/**
	 * Filters repository log entry based on the user and specified timestamp.
	 */
	private class UserAndRevisionFilter implements
			ITimestampFilter<RepositoryLogEntry> {

		/** Set of filtered revision IDs. */
		private final Set<String> filteredRevisions;

		/** Creates a new {@link UserAndRevisionFilter}. */
		private UserAndRevisionFilter(Set<String> filteredRevisions) {
			this.filteredRevisions = filteredRevisions;
		}

		/** {@inheritDoc} */
		@Override
		@SuppressWarnings("unchecked")
		public List<? extends RepositoryLogEntry> filter(
				List<? extends RepositoryLogEntry> entries)
				throws StorageException {
			// An entry is kept only if no users were requested or its resolved author is among
			// them, and its timestamp is not in the excluded set. For example, with users {alice},
			// an entry by alice at timestamp 1000 is still dropped when "1000" is in that set.
			List<? extends RepositoryLogEntry> filtered = CollectionUtils
					.filter(entries,
							e -> (users.isEmpty() || users.contains(aliasLookup
									.resolveAlias(e.getAuthor())))
									&& !filteredRevisions.contains(Long
											.toString(e.getTimestamp())));
			if (privacyAware) {
				// The cast is unchecked because the wildcard list must be handed over as a
				// concrete list type; the range service's privacy filter then narrows the result
				// using the current permissions and user.
				filtered = RepositoryLogRangeService.applyDataPrivacyFilterToLog(
						(List<RepositoryLogEntry>) filtered,
						getGlobalStorageSystem(), getPermissions(), getUser());
			}

			return filtered;
		}
	}

}
