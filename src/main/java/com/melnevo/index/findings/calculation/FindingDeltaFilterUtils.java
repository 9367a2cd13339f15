package com.melnevo.index.findings.calculation;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Utility class that provides methods for filtering Finding Deltas ({@link org.solmerio.engine.index.shared.FindingDelta}).
 */
public class FindingDeltaFilterUtils {

	/**
	 * Calculates a summary of the {@link org.solmerio.engine.index.shared.TrackedFinding}s in the Finding Delta
	 * ({@link org.solmerio.engine.index.shared.FindingDelta}) between two commits for a given path.
	 */
	public static FindingDeltaCount calculateFindingDeltaCountForPath(CommitDescriptor startCommit, CommitDescriptor endCommit,
																	  BasicFindingsFilterSettings filterSettings, String uniformPath,
																	  FindingsCalculationInfo calculationInfo) throws StorageException {
		// This passes numericDeltaOnly = true because only the sizes are needed.
		return FindingDeltaCount.create(calculateFindingDeltaForPath(startCommit, endCommit, filterSettings, true, uniformPath, calculationInfo));
	}

	/**
	 * Calculates a Finding Delta
	 * ({@link org.solmerio.engine.index.shared.FindingDelta}) between two commits for a given path.
	 */
	public static FilteredFindingDelta calculateFindingDeltaForPath(CommitDescriptor startCommit, CommitDescriptor endCommit,
																	BasicFindingsFilterSettings filterSettings,
																	boolean numericDeltaOnly,
																	String uniformPath,
																	FindingsCalculationInfo calculationInfo) throws StorageException {
		// Findings are retrieved for the end commit's branch, so flags and blacklist state come
		// from that branch's head.
		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(filterSettings.isOnlySpecItemFindings(), false, endCommit.getBranchName(), calculationInfo);
		FindingDelta findingDelta =
				FindingDeltaCalculator.computeUnfilteredDelta(uniformPath, startCommit, endCommit, numericDeltaOnly, findingsRetriever, calculationInfo);
		// Filters run after enhancement, because filtering may depend on type names, tasks and
		// blacklist info.
		return ExtendedTrackedFindingUtils.fromFindingDelta(findingDelta, calculationInfo, findingsRetriever, endCommit).applyFilter(filterSettings, calculationInfo);
	}
}
