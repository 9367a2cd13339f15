/*
 * Compares project-scoped values between a local and a remote snapshot, producing a
 * ProjectComparisonResult that also carries the project alias. Subclasses supply only getValues.
 * The alias also enters the contribution key and toString, so same-named contributors for
 * different projects stay distinct.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project;

import com.melnevo.index.admin.instance_comparison.comparison_computation.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.InstanceComparisonContributionBase;

import java.util.Map;

/** Base class for project-specific values that should be compared. */
public abstract class ProjectComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1;

	/** Project alias. */
	protected final String project;

	/** Constructor. */
	public ProjectComparisonContributionBase(String contributor, String project) {
		super(contributor);
		this.project = project;
	}

	@Override
	public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase other) {
		Map<String, String> localValues = getValues();
		Map<String, String> remoteValues = other.getValues();
		// The argument order matches the global base. Local-only values come first, with true.
		// Remote-only values follow, with the maps swapped and false. Diffs come last, with the
		// local map first.
		return new ProjectComparisonResult(contributor, project,
				computeOnlyInOneInstance(localValues, remoteValues, true),
				computeOnlyInOneInstance(remoteValues, localValues, false),
				computeDiffs(localValues, remoteValues));
	}

	/** Project alias. */
	public String getProject() {
		return project;
	}

	@Override
	public String toString() {
		return "Project comparison: " + project + ", " + contributor;
	}

	@Override
	public String makeContributionKey() {
		// Appending # and the alias to the inherited key gives each project its own key for the
		// same contributor.
		return super.makeContributionKey() + "#" + project;
	}
}
