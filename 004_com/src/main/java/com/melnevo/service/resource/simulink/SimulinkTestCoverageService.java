/*
 * Returns the derived test coverage of a resolved Simulink element, or null when any step finds
 * nothing. processQuery first requires coverage partitions and a unique resolved path. It then
 * looks up derived coverage info for that path and keeps only the partitions whose line coverage
 * covers at least one of the info's source paths. The info's timestamp is then overwritten with
 * the oldest last-update time among those partitions before the info is returned.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Returns the coverage information for the given Simulink block. */
@ASolmeRioService(id = "simulink-test-coverage", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
public class SimulinkTestCoverageService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException {
		// The partition index is opened with a null history option, while the coverage indexes use
		// the query's option.
		ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex = openProjectIndex(
				ExternalAnalysisPartitionIndex.class, null);
		List<String> partitions = externalAnalysisPartitionIndex.getCoveragePartitions();
		// Without any coverage partitions there is nothing to report.
		if (partitions.isEmpty()) {
			return null;
		}
		DerivedTestCoverageIndex testCoverageIndex = openProjectIndex(DerivedTestCoverageIndex.class,
				historyAccessOption);
		Optional<String> resolvedPath = resolveUniqueArchitectureElementPath(uniformPath, historyAccessOption);
		if (!resolvedPath.isPresent()) {
			return null;
		}

		DerivedTestCoverageInfo testCoverageInfo = testCoverageIndex.getValue(resolvedPath.get());
		if (testCoverageInfo == null) {
			return null;
		}

		LineCoverageIndex lineCoverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);

		// Duplicates are removed so each source path is queried only once per partition.
		List<String> sourcePaths = testCoverageInfo.getSourceUniformPathAsStream().distinct()
				.collect(Collectors.toList());
		List<String> partitionsContainingCoverage = getPartitionsContainingCoverage(partitions, lineCoverageIndex,
				sourcePaths);
		// Coverage info is returned only if some partition actually covers one of its source
		// files.
		if (partitionsContainingCoverage.isEmpty()) {
			return null;
		}
		// Mutates the returned info object in place.
		fixTimestamp(historyAccessOption, testCoverageInfo, partitionsContainingCoverage);

		return testCoverageInfo;
	}

	/** Get all partitions that contain coverage for at least one of the given {@code sourcePaths}. */
	private static List<String> getPartitionsContainingCoverage(List<String> partitions, LineCoverageIndex lineCoverageIndex, List<String> sourcePaths) throws StorageException {
		List<String> partitionsContainingCoverage = new ArrayList<>();
		for (String partition : partitions) {
			// Null entries are dropped, so a partition whose lookups come back as [null, null] is
			// excluded.
			List<LineCoverageInfo> partitionCoverageInfos = lineCoverageIndex.getCoverageInfos(partition, sourcePaths).stream()
					.filter(Objects::nonNull).collect(Collectors.toList());
			if (!partitionCoverageInfos.isEmpty()) {
				partitionsContainingCoverage.add(partition);
			}
		}
		return partitionsContainingCoverage;
	}

	/** Fixes the timestamp of the coverage to the oldest of the {@code partitionsContainingCoverage}. */
	private void fixTimestamp(HistoryAccessOption historyAccessOption, DerivedTestCoverageInfo testCoverageInfo, List<String> partitionsContainingCoverage) throws StorageException {
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		// Partitions without a recorded update are skipped. For last updates 100 and 50 the result
		// is 50, and if none are recorded it is Long.MAX_VALUE.
		long oldestTimestamp = partitionLastUpdateIndex.getValues(partitionsContainingCoverage).stream()
				.filter(Objects::nonNull).mapToLong(x -> x).min().orElse(Long.MAX_VALUE);
		testCoverageInfo.setTimestamp(oldestTimestamp);
	}

}
