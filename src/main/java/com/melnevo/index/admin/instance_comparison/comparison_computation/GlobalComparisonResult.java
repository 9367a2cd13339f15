/*
 * Holds the differences between the local and the remote instance that are not tied to a project,
 * and passes the generator label and all three entry lists unchanged to the shared base class.
 */
package com.melnevo.index.admin.instance_comparison.comparison_computation;

import java.util.List;

/**
 * Comparison result representing all global differences between two instances.
 */
public class GlobalComparisonResult extends InstanceComparisonResultBase {

	private static final long serialVersionUID = 1L;

	public GlobalComparisonResult(String generator, List<InstanceComparisonDiffEntry> onlyInLocalInstance,
			List<InstanceComparisonDiffEntry> onlyInRemoteInstance, List<InstanceComparisonDiffEntry> diffs) {
		super(generator, onlyInLocalInstance, onlyInRemoteInstance, diffs);
	}

	@Override
	public String toString() {
		// The generator label is left out of this text, so only the three entry lists appear.
		return "GlobalComparisonResult{" + "onlyInLocalInstance=" + onlyInLocalInstance + ", onlyInRemoteInstance="
				+ onlyInRemoteInstance + ", diffs=" + diffs + '}';
	}
}
