/*
 * Returns the derived test coverage for a path, but only when at least one coverage partition
 * holds line coverage for one of the path's source files. It then stamps the result with the
 * oldest last-update time among those partitions. Each stage can end the query early with null:
 * there are no coverage partitions, there is no derived info for the path, or no partition has
 * matching coverage.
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
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

@ASolmeRioService(id = "simulink-test-coverage", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
public class SimulinkTestCoverageService extends ResourceServiceBase {

    @Override
    protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
                                  boolean recursive) throws StorageException {
        // The partition index is opened with a null history option, unlike the three indexes
        // below, which use the caller's historyAccessOption.
        ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex =
                this.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
        List<String> partitions = externalAnalysisPartitionIndex.getCoveragePartitions();
        if (partitions.isEmpty()) {
            return null;
        }

        DerivedTestCoverageIndex testCoverageIndex =
                this.openProjectIndex(DerivedTestCoverageIndex.class, historyAccessOption);
        // A null here means the path has no derived coverage.
        DerivedTestCoverageInfo testCoverageInfo = testCoverageIndex.getValue(uniformPath);
        if (testCoverageInfo == null) {
            return null;
        }

        LineCoverageIndex lineCoverageIndex =
                this.openProjectIndex(LineCoverageIndex.class, historyAccessOption);

        // Duplicates are removed so each source file is queried once per partition.
        List<String> sourcePaths = testCoverageInfo.getSourceUniformPathAsStream().distinct()
                .collect(Collectors.toList());

        List<String> partitionsContainingCoverage = new ArrayList<>();
        for (String partition : partitions) {
            // Null entries are dropped, so a partition counts only if at least one source path
            // yields a non-null coverage info.
            List<LineCoverageInfo> partitionCoverageInfos =
                    lineCoverageIndex.getCoverageInfos(partition, sourcePaths).stream().filter(Objects::nonNull)
                            .collect(Collectors.toList());
            if (!partitionCoverageInfos.isEmpty()) {
                partitionsContainingCoverage.add(partition);
            }
        }

        if (partitionsContainingCoverage.isEmpty()) {
            return null;
        }

        ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex =
                this.<ExternalResultsPartitionLastUpdateIndex>openProjectIndex(
                        ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
        // Partitions without a recorded update are skipped. If their timestamps are 200 and 150,
        // the result is 150. If all are null, the min is empty and the value becomes
        // Long.MAX_VALUE.
        long oldestTimestamp = partitionLastUpdateIndex.getValues(partitionsContainingCoverage).stream()
                .filter(Objects::nonNull).mapToLong(x -> x).min().orElse(Long.MAX_VALUE);

        // The object read from the index is modified in place and returned.
        testCoverageInfo.setTimestamp(oldestTimestamp);
        return testCoverageInfo;
    }
}
