package com.melnevo.index.admin.instance_comparison.snapshot_creation;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Options for the snapshot creation trigger, received from the server.
 */
public class InstanceComparisonSnapshotCreationOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String username;

	private final List<String> projectsOrAliases;

	@Nullable
	private final String projectInclusionPattern;

	@Nullable
	private final String projectExclusionPattern;

	private final long endTimestamp;

	/**
	 * endTimestamp is unboxed here, so a null value throws a NullPointerException. The pattern
	 * fields may be null.
	 */
	public InstanceComparisonSnapshotCreationOptions(String username, List<String> projectsOrAliases, String projectInclusionPattern, String projectExclusionPattern, Long endTimestamp) {
		this.username = username;
		this.projectsOrAliases = projectsOrAliases;
		this.projectInclusionPattern = projectInclusionPattern;
		this.projectExclusionPattern = projectExclusionPattern;
		this.endTimestamp = endTimestamp;
	}

	/** Returns the project inclusion pattern. */
	public String getProjectInclusionPattern() {
		return projectInclusionPattern;
	}

	/** Returns the project exclusion pattern. */
	public String getProjectExclusionPattern() {
		return projectExclusionPattern;
	}

	/** Returns the end timestamp, i.e. the timestamp up to which data will be taken into account. */
	public long getEndTimestamp() {
		return endTimestamp;
	}

	/** Applies the inclusion/exclusion patterns to the projectsOrAliases and returns that list. */
	public List<String> getFilteredProjectsOrAliases() {
		IncludeExcludeRegexSupport filteringSupport = new IncludeExcludeRegexSupport();
		if (!StringUtils.isEmpty(projectInclusionPattern)) {
			filteringSupport.addIncludePattern(projectInclusionPattern);
		}
		if (!StringUtils.isEmpty(projectExclusionPattern)) {
			filteringSupport.addExcludePattern(projectExclusionPattern);
		}
		// Throws if projectsOrAliases is null, because that list is never defaulted.
		return CollectionUtils.filter(projectsOrAliases, filteringSupport::isIncluded);
	}

	/** Returns the username. */
	public String getUsername() {
		return username;
	}
}
