package com.melnevo.service.usage;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Service base class for all usage-related sub-services.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive)."), })
public abstract class UsageServiceBase extends AnalysisAwareQueryBasedCachingService {

	/**
	 * Creates the relevant {@link UsageInfo}s for a service. To create these
	 * entries, we open a {@link MethodUsageCountIndex} at the baseline and end
	 * commits. Using the end commit and the path prefix, we can create all
	 * relevant {@link AssociatedMethodInfo}, which can then be used to create
	 * UsageInfos together with the execution counts at baseline and end
	 * commits.
	 * 
	 * @param uniformPath
	 *            prefix for the uniform path
	 * @param baseline
	 *            baseline
	 * @param end
	 *            end
	 * @return List of {@link UsageInfo}
	 */
	protected List<UsageInfo> createRelevantUsageInfos(String uniformPath, CommitDescriptor baseline,
			CommitDescriptor end) throws StorageException, ServiceException {
		// Architecture artifact paths are rejected before any index is opened.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			throw new InternalServiceException("architecture paths are not supported yet.");
		}

		List<UsageInfo> usageInfos = new ArrayList<>();

		// Counts at both commits are read with the same path prefix, so both maps cover the same
		// set of methods that the method info lookup below can return.
		Map<String, Long> startCounts = getUsageCounts(uniformPath, baseline);
		Map<String, Long> endCounts = getUsageCounts(uniformPath, end);

		// Methods are listed as of the end commit, so a method deleted before the end commit gets
		// no row even if it had baseline usage.
		MethodInfoIndex infoIndex = openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));
		List<AssociatedMethodInfo> methodInfos = infoIndex.getMethodInfosForPathPrefix(uniformPath);

		for (AssociatedMethodInfo methodInfo : methodInfos) {
			String methodId = methodInfo.getKey();
			// we default to 0 if the key is not in the hash map, to handle
			// potential differences in keys present between the two indexes,
			// e.g., a method added only between the baseline and end commit
			long endCount = endCounts.getOrDefault(methodId, 0L);
			long startCount = startCounts.getOrDefault(methodId, 0L);

			if (startCount < 0) {
				getLogger()
						.error("Unexpected negative method usage count " + startCount + " at baseline commit " + baseline
								+ " for method: " + methodInfo);
			}
			if (endCount < 0) {
				getLogger().error(
						"Unexpected negative method usage count " + endCount + " at end commit " + end + " for method: "
								+ methodInfo);
			}

			// The result is the number of executions between baseline and end. For example, a
			// baseline of 10 and an end of 25 give 15.
			long executions = endCount - startCount;
			// A negative difference means the end count dropped below the baseline count, for
			// example when counts were reset. A baseline of 30 and an end of 5 give 5, and a
			// negative end count gives 0.
			if (executions < 0) {
				// If executions is negative, we just take the non-negative
				// endCount value as the execution count in this case.
				executions = Math.max(endCount, 0);
			}

			usageInfos
					.add(new UsageInfo(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion(), executions, methodInfo));
		}
		return usageInfos;
	}

	/**
	 * Opens the {@link MethodUsageCountIndex} at the commit and returns its
	 * entries starting with the uniform path as a map.
	 * 
	 * @param uniformPath
	 *            uniform path
	 * @param commit
	 *            commit
	 * @return usage counts
	 */
	private Map<String, Long> getUsageCounts(String uniformPath, CommitDescriptor commit) throws StorageException {
		MethodUsageCountIndex countIndex = openProjectIndex(MethodUsageCountIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// Entries are matched on the prefix given to getEntriesStartingWith, and the result is
		// keyed by the same method key used in the lookup above.
		return countIndex.getEntriesStartingWith(uniformPath).toMap();
	}
}
