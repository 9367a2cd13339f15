package com.melnevo.index.admin.instance_comparison.comparison_computation;

import java.util.List;

/**
 * Results object of an {@link InstanceComparisonContributorBase} that captures differences on project level.
 */
public class ProjectComparisonResult extends InstanceComparisonResultBase {
	private static final long serialVersionUID = 1L;

	/** The project that this result belongs to. */
	private final String project;

	/** Constructor. */
	public ProjectComparisonResult(String contributor, String project,
			List<InstanceComparisonDiffEntry> onlyInLocalInstance,
			List<InstanceComparisonDiffEntry> onlyInRemoteInstance, List<InstanceComparisonDiffEntry> diffs) {
		// The project is kept only in this subclass; results for the same contributor in different
		// projects are told apart by this field.
		super(contributor, onlyInLocalInstance, onlyInRemoteInstance, diffs);
		this.project = project;
	}

	/** Getter. */
	public String getProject() {
		return project;
	}

	@Override
	public String toString() {
		return "ProjectComparisonResult{" + "project='" + project + '\'' + ", onlyInLocalInstance="
				+ onlyInLocalInstance + ", onlyInRemoteInstance=" + onlyInRemoteInstance + ", diffs=" + diffs + '}';
	}
}
