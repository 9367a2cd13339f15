/*
 * Reports a project's commit activity from its repository log index. The caller gets either just
 * the oldest and newest commit timestamps, or a full summary. The full summary holds commit counts
 * for the last day, week and 30 days, a total count, and the first and last log entry of each
 * repository. process checks read permission, reads the parameters and dispatches to one of the
 * two forms. buildFullSummary is public and static, so it can be called directly, also with a null
 * end timestamp.
 */
package org.solmerio.engine.service.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;

@ASolmeRioService(id = RepositorySummaryService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides summary information about the commit activity in a project.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = RepositorySummaryService.END_TIMESTAMP_PARAMETER, description = "Optional parameter, may be used to specify the last point in time to consider in the given query.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryActivitySummary|RepositorySummary", description = "Returns a RepositoryActivitySummary object containing information about the "
		+ "commit activity in the project. If the only-first-and-last parameter is set, "
		+ "a simpler RepositorySummary is returned, which is much faster to calculate.")
public class RepositorySummaryService extends SolmeRioServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "repository-summary";

	/** GET parameter to indicate that only the points in time of the first and the most
	 * recent commit are of interest, not the full summary. */
	static final String ONLY_FIRST_AND_LAST_COMMIT_PARAMETER = "only-first-and-last";

	/** The name of the GET request parameter for the end timestamp. */
	public static final String END_TIMESTAMP_PARAMETER = "end-timestamp";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws StorageException, ServiceException {

		getPermissions().checkReadCurrentProject();

		RepositoryLogIndex repositoryLogIndex = openProjectIndex(
				RepositoryLogIndex.class, null);

		boolean onlyFirstAndLastCommit = query
				.getBooleanParameter(ONLY_FIRST_AND_LAST_COMMIT_PARAMETER);
		// When the parameter is absent, the end defaults to the current time. As a result, process
		// never passes null on, and the null branches below matter only for direct callers of
		// buildFullSummary.
		long endTimestamp = query.getLongParameter(END_TIMESTAMP_PARAMETER,
				System.currentTimeMillis());

		if (onlyFirstAndLastCommit) {
			long newestCommitTimestamp = getNewestCommitTimestampBeforeEndTimestamp(
					repositoryLogIndex, endTimestamp);
			return serializeObjectToHttp(
					new RepositorySummary(getFirstCommitTimestamp(repositoryLogIndex),
							newestCommitTimestamp),
					query);
		} else {
			return serializeObjectToHttp(buildFullSummary(repositoryLogIndex, endTimestamp),
					query);
		}
	}

	/**
	 * Get the timestamp of the newest commit before the given end timestamp. */
	private static long getNewestCommitTimestampBeforeEndTimestamp(
			RepositoryLogIndex repositoryLogIndex, Long endTimestamp)
			throws StorageException {
		long newestCommitTimestamp = getNewestCommitTimestamp(repositoryLogIndex);
		if (endTimestamp != null) {
			// The newest commit time is capped at the end timestamp. For example, with a newest
			// commit at 5000 and an end of 3000, 3000 is reported, which is the end itself and not
			// necessarily the time of a commit.
			return Math.min(endTimestamp, newestCommitTimestamp);
		} else {
			return newestCommitTimestamp;
		}
	}

	/** Compute full repository summary. */
	public static RepositoryActivitySummary buildFullSummary(RepositoryLogIndex index, Long endTimestamp)
			throws StorageException {

		long end = Optional.ofNullable(endTimestamp).orElse(System.currentTimeMillis());
		// All three windows count back from end, not from the newest commit, so a project with no
		// recent commits gets zero counts.
		long last24Hours = end - DateUtils.daysToMilliseconds(1);
		long last7Days = end - DateUtils.daysToMilliseconds(7);
		long last30Days = end - DateUtils.daysToMilliseconds(30);

		// The windows overlap, so the 7-day count includes the commits in the 24-hour count, and
		// the 30-day count includes both.
		int commitsLast24Hours = index.getEntries(last24Hours, end).size();
		int commitsLast7Days = index.getEntries(last7Days, end).size();
		int commitsLast30Days = index.getEntries(last30Days, end).size();

		Map<String, RepositoryLogEntry> firstLogEntryByRepositoryIdentifier = new HashMap<>();
		Map<String, RepositoryLogEntry> mostRecentRepositoryLogEntryMapping = new HashMap<>();
		// The two maps are filled as a side effect, and the returned list gives the total commit
		// count up to the end timestamp.
		List<RepositoryLogEntry> allEntries = collectRevisionMappings(index, firstLogEntryByRepositoryIdentifier, mostRecentRepositoryLogEntryMapping, endTimestamp);

		// The first commit timestamp ignores the end timestamp, while the newest one is capped by
		// it.
		RepositoryActivitySummary summary = new RepositoryActivitySummary(
				commitsLast24Hours,
				commitsLast7Days,
				commitsLast30Days,
				allEntries.size(),
				getFirstCommitTimestamp(index),
				getNewestCommitTimestampBeforeEndTimestamp(index, endTimestamp)
		);

		// Both maps are filled in the same loop, so they have the same keys and the lookup in the
		// second map always finds an entry. HashMap gives no fixed order for the ranges added
		// here.
		for (String repositoryIdentifier : firstLogEntryByRepositoryIdentifier.keySet()) {
			summary.addRepositoryRevisionRange(
					repositoryIdentifier,
					firstLogEntryByRepositoryIdentifier.get(repositoryIdentifier),
					mostRecentRepositoryLogEntryMapping.get(repositoryIdentifier));
		}

		return summary;
	}

	/** Get timestamp of the oldest commit in the project. */
	private static long getFirstCommitTimestamp(RepositoryLogIndex index) throws StorageException {
		return index.getOldestTimestamp();
	}

	/** Get timestamp of the newest commit in the project. */
	private static long getNewestCommitTimestamp(RepositoryLogIndex index) throws StorageException {
		return index.getNewestTimestamp();
	}

	/** Collect the first and most recent commit for each repository in the given project */
	private static List<RepositoryLogEntry> collectRevisionMappings(RepositoryLogIndex index, Map<String, RepositoryLogEntry> firstLogEntryByRepositoryIdentifiers, Map<String, RepositoryLogEntry> mostRecentRepositoryLogEntryMapping, Long endTimestamp)
			throws StorageException {

		// A null end timestamp means no upper bound, so every entry from time 0 on is read.
		List<RepositoryLogEntry> allEntries = index.getEntries(0L, Optional.ofNullable(endTimestamp).orElse(Long.MAX_VALUE));
		for (RepositoryLogEntry entry : allEntries) {
			// The first entry seen for an identifier, in list order, is kept. Later entries with
			// the same identifier do not replace it.
			if (!firstLogEntryByRepositoryIdentifiers.containsKey(entry.getRepositoryIdentifier())) {
				firstLogEntryByRepositoryIdentifiers.put(entry.getRepositoryIdentifier(), entry);
			}
			// This map is overwritten on every entry, so the last entry in list order remains for
			// each identifier.
			mostRecentRepositoryLogEntryMapping.put(entry.getRepositoryIdentifier(), entry);
		}

		return allEntries;
	}
}
