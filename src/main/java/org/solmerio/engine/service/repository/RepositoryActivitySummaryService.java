package org.solmerio.engine.service.repository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Provides summary information about the commit activity in a project.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Provides summary information about the commit activity in a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryActivitySummary", description = "Returns a RepositoryActivitySummary object containing information about the commit activity in the project.")
public class RepositoryActivitySummaryService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		RepositoryLogIndex index = openIndexInProject("repository-log",
				RepositoryLogIndex.class, null);

		// A single "now" is used for all windows so the three counts end at the same instant. For
		// example, the 7 day window starts 7 × 86,400,000 = 604,800,000 ms before it.
		long now = System.currentTimeMillis();
		long last24Hours = now - DateUtils.daysToMilliseconds(1);
		long last7Days = now - DateUtils.daysToMilliseconds(7);
		long last30Days = now - DateUtils.daysToMilliseconds(30);

		int commitsLast24Hours = index.getEntries(last24Hours, now).size();
		int commitsLast7Days = index.getEntries(last7Days, now).size();
		int commitsLast30Days = index.getEntries(last30Days, now).size();

		Map<String, RepositoryLogEntry> firstRevisionMapping = new HashMap<>();
		Map<String, RepositoryLogEntry> mostRecentRevisionMapping = new HashMap<>();
		// The maps are filled as a side effect. The returned list's size is the overall commit
		// count.
		List<RepositoryLogEntry> allEntries = collectRevisionMappings(index,
				firstRevisionMapping, mostRecentRevisionMapping);

		RepositoryActivitySummary summary = new RepositoryActivitySummary(
				commitsLast24Hours, commitsLast7Days, commitsLast30Days,
				allEntries.size(), getFirstCommitTimestamp(index),
				getNewestCommitTimestamp(index));

		// Both maps receive the same keys, so the most recent revision is never missing for a key.
		// HashMap iteration leaves the repository order unspecified.
		for (String repository : firstRevisionMapping.keySet()) {
			summary.addRepositoryRevisionRange(repository,
					firstRevisionMapping.get(repository),
					mostRecentRevisionMapping.get(repository));
		}

		return serializeObjectToHttp(summary, query);
	}

	/** Returns the date of the first available commit to the given project. */
	public static Date getFirstCommitDate(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {

		RepositoryLogIndex index = projectStorageSystem.openIndex(
				"repository-log", RepositoryLogIndex.class, null);
		long timestamp = getFirstCommitTimestamp(index);
		// A timestamp of 0 is treated as "no commit" and null is returned instead of a date at the
		// epoch.
		if (timestamp != 0) {
			return new Date(timestamp);
		}

		return null;
	}

	/** Returns the timestamp of the first commit in the given index. */
	private static long getFirstCommitTimestamp(RepositoryLogIndex index)
			throws StorageException {
		return index.getOldestTimestamp();
	}

	/** Returns the timestamp of the newest commit in the given index. */
	private static long getNewestCommitTimestamp(RepositoryLogIndex index)
			throws StorageException {
		return index.getNewestTimestamp();
	}

	/** Collect the first and last log entries for all tracked repositories. */
	private static List<RepositoryLogEntry> collectRevisionMappings(
			RepositoryLogIndex index,
			Map<String, RepositoryLogEntry> firstRevisionMapping,
			Map<String, RepositoryLogEntry> mostRecentRevisionMapping)
			throws StorageException {
		// gather all entries, but iterate over them in temporal order, so we
		// can store the first and the most recent commit per repository. This
		// way every repository just occurs once.
		List<RepositoryLogEntry> allEntries = index
				.getEntries(0, Long.MAX_VALUE);
		for (RepositoryLogEntry entry : allEntries) {

			// Only the first entry seen per repository is kept, which is the oldest given the
			// temporal order.
			if (!firstRevisionMapping.containsKey(entry
					.getRepositoryIdentifier())) {
				firstRevisionMapping.put(entry.getRepositoryIdentifier(),
						entry);
			}

			// This is overwritten on every entry, so the last, newest entry wins.
			mostRecentRevisionMapping.put(entry.getRepositoryIdentifier(),
					entry);
		}

		return allEntries;
	}

}
