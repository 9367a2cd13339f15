/*
 * Holds the three lists of difference lines found for one shared project. The constructor copies
 * each given list into its own, so later changes to the caller's lists have no effect here. The
 * getters return these internal lists directly rather than copies, and toString prints all fields
 * by reflection.
 */
package com.melnevo.service.admin.instance_comparison;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/** Differences found when comparing a single project between two instances */
public class ProjectComparisonResult {

	private final String project;
	private final List<String> repositoryActivityDifferences = new ArrayList<>();
	private final List<String> metricValueDifferences = new ArrayList<>();
	private final List<String> findingCountDifferences = new ArrayList<>();

	/** Constructor */
	public ProjectComparisonResult(String project, List<String> repositoryActivityDifferences,
			List<String> metricValueDifferences, List<String> findingCountDifferences) {
		this.project = project;
		this.repositoryActivityDifferences.addAll(repositoryActivityDifferences);
		this.metricValueDifferences.addAll(metricValueDifferences);
		this.findingCountDifferences.addAll(findingCountDifferences);

	}

	public String getProject() {
		return project;
	}

	public List<String> getRepositoryActivityDifferences() {
		return repositoryActivityDifferences;
	}

	public List<String> getMetricValueDifferences() {
		return metricValueDifferences;
	}

	public List<String> getFindingCountDifferences() {
		return findingCountDifferences;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.reflectionToString(this);
	}
}
