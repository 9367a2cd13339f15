/*
 * Computes, for each file under a path, how many distinct users have committed to it since a
 * baseline timestamp, giving the per-path numbers the numeric treemap base builder works with.
 * calculateValues chooses between a direct prefix lookup in the ownership index and, for
 * architecture paths, a lookup through the architecture mapping index. It then prunes each entry
 * by the baseline and counts the users returned by getUsernames. The merge and import flags decide
 * which authors count, and alias resolution makes several aliases of one user count once.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipData;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Class to calculate Number of authors for each file in the index (or
 * subfolders of this folder).
 */
public class CodeOwnershipTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	/**
	 * Used by getUsernames to map raw author names to user names before they are counted.
	 */
	private UserAliasLookup userAliasLookup;
	private final MetricsToArchitectureMetricsMappingIndex mappingIndex;
	/**
	 * Passed to removeAuthorsCommittedBefore on every entry before authors are counted.
	 */
	private final long baselineTimestamp;
	private final CodeOwnershipIndex ownershipIndex;
	private final boolean excludeMergeCommits;
	private final boolean excludeImportCommits;

	protected CodeOwnershipTreemapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			Object colorMetricDefault, Color baseColor, ILogger logger, CodeOwnershipIndex ownershipIndex,
			boolean excludeMergeCommits, boolean excludeImportCommits, UserAliasLookup userAliasLookup,
			MetricsToArchitectureMetricsMappingIndex mappingIndex, long baselineTimestamp) {
		super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
				colorMetricDefault, baseColor, logger);
		this.ownershipIndex = ownershipIndex;
		this.excludeMergeCommits = excludeMergeCommits;
		this.excludeImportCommits = excludeImportCommits;
		this.userAliasLookup = userAliasLookup;
		this.mappingIndex = mappingIndex;
		this.baselineTimestamp = baselineTimestamp;
	}

	/**
	 * Calculates the number of authors committed since the baseline for each
	 * file below the given path prefix.
	 */
	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {

		PairList<String, CodeOwnershipData> ownershipEntries;
		// Architecture paths go through the mapping index to the files below them. Any other path
		// is used as a prefix on the ownership index.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			ownershipEntries = loadCodeOwnershipDataForArchitecturePath(pathPrefix);
		} else {
			ownershipEntries = ownershipIndex.getEntriesStartingWith(pathPrefix);
		}

		// The baseline pruning runs on every entry before the counting pass below, so the counts
		// see only the pruned data.
		ownershipEntries.forEach(
				(uniformPath, ownershipData) -> ownershipData.removeAuthorsCommittedBefore(baselineTimestamp));

		CounterSet<String> result = new CounterSet<>();

		// In the architecture case a path can occur more than once, because several files may map
		// to one architecture path. Each occurrence calls inc on that same key.
		ownershipEntries.forEach(
				(uniformPath, ownershipData) -> result.inc(uniformPath, getUsernames(ownershipData, userAliasLookup).size()));

		return result.toMap();
	}

	/**
	 * Loads all {@link CodeOwnershipData} for the given architecture path.
	 * This includes recursively all LogicalComponents below the given path.
	 */
	private PairList<String, CodeOwnershipData> loadCodeOwnershipDataForArchitecturePath(String architecturePath)
			throws StorageException {
		Map<String, String> pathToArchitecturePath = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex,
				architecturePath, logger);
		// The key list fixes one order, which both the index lookup and the pairing loop below
		// use.
		List<String> paths = new ArrayList<>(pathToArchitecturePath.keySet());
		List<CodeOwnershipData> codeOwnerShipData = ownershipIndex.getValues(paths);
		PairList<String, CodeOwnershipData> ownershipEntries = new PairList<>(paths.size());
		// Relies on getValues returning one result per path in the same order, since results are
		// paired with paths by position. Each file's data is stored under its mapped architecture
		// path.
		for (int i = 0; i < paths.size(); i++) {
			ownershipEntries.add(pathToArchitecturePath.get(paths.get(i)), codeOwnerShipData.get(i));
		}
		return ownershipEntries;
	}

	private Set<String> getUsernames(CodeOwnershipData ownershipData, UserAliasLookup userAliasLookup) {
		Set<String> authors;
		// With merges excluded, only committers count; otherwise those who merged count as well.
		if (excludeMergeCommits) {
			authors = ownershipData.getCommitters();
		} else {
			authors = ownershipData.getCommittersAndMergers();
		}

		if (excludeImportCommits) {
			// The import author is removed by its raw name, before aliases are resolved.
			authors.remove("Melnevo import");
		}

		// Resolving into a fresh set collapses aliases. Two raw names that resolve to the same
		// user add 1 to the count, not 2.
		Set<String> resolvedUsers = new HashSet<>();
		authors.forEach((author) -> resolvedUsers.add(userAliasLookup.resolveAlias(author)));
		return resolvedUsers;
	}
}
