/*
 * Compares one set of instance-wide named values between a local and a remote snapshot and returns
 * a GlobalComparisonResult. Subclasses supply only getValues; this class builds the result from
 * both sides' maps.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global;

import com.melnevo.index.admin.instance_comparison.comparison_computation.GlobalComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.InstanceComparisonContributionBase;

import java.util.Map;

/** Base class for instance-wide values that should be compared. */
public abstract class GlobalComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1;

	/** Constructor. */
	public GlobalComparisonContributionBase(String contributor) {
		super(contributor);
	}

	@Override
	public GlobalComparisonResult computeComparisonResult(InstanceComparisonContributionBase other) {
		Map<String, String> localValues = getValues();
		Map<String, String> remoteValues = other.getValues();
		// The first call passes the local map, then the remote map, with true. The second swaps
		// the maps and passes false. computeDiffs receives the local map first.
		return new GlobalComparisonResult(contributor, computeOnlyInOneInstance(localValues, remoteValues, true),
				computeOnlyInOneInstance(remoteValues, localValues, false),
				computeDiffs(localValues, remoteValues));
	}

	@Override
	public String toString() {
		return "Global comparison: " + contributor;
	}
}
