package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A QualityIndicatorTemplate is a set of groups that is exposed for selection to all projects and can be used to quickly
 * activate quality indicators for one or several projects.
 */
public class QualityIndicatorTemplate extends ConfigurationBase {

	/** Whether to add a metric for the number of findings of the quality indicator. */
	@JsonProperty("qualityIndicatorFindingsCountMetric")
	@ConfigExposed(name = "Number of Findings", description = "Enables metric for the number of findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountMetric = false;

	/** Whether to add a metric for the findings density of the quality indicator. */
	@JsonProperty("qualityIndicatorFindingsDensityMetric")
	@ConfigExposed(name = "Findings Density", description = "Enables metric for the findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityMetric = false;

	/** Whether to add a metric for the number of red findings of the quality indicator. */
	@JsonProperty("qualityIndicatorFindingsCountRedMetric")
	@ConfigExposed(name = "Number of Findings (Red)", description = "Enables metric for the number of red findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountRedMetric = false;

	/** Whether to add a metric for the red findings density of the quality indicator. */
	@JsonProperty("qualityIndicatorFindingsDensityRedMetric")
	@ConfigExposed(name = "Findings Density (Red)", description = "Enables metric for the red findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityRedMetric = false;

	/** Whether to add a metric for the number of yellow findings of the quality indicator. */
	@JsonProperty("qualityIndicatorFindingsCountYellowMetric")
	@ConfigExposed(name = "Number of Findings (Yellow)", description = "Enables metric for the number of yellow findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountYellowMetric = false;

	/** Whether to add a metric for the yellow findings density of the quality indicator. */
	@JsonProperty("qualityIndicatorFindingsDensityYellowMetric")
	@ConfigExposed(name = "Findings Density (Yellow)", description = "Enables metric for the yellow findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityYellowMetric = false;

	/** The human readable name of the preset. */
	@JsonProperty("name")
	private final String name;

	/**
	 * The groups that will be included by this template. This is a list of group names. This must only contain
	 * registered groups.
	 */
	@JsonProperty("groupNames")
	private final List<String> groupNames = new ArrayList<>();

	/** Creates a new preset with the given name and the given groups. */
	public QualityIndicatorTemplate(String name, AnalysisGroupDescriptor... groups) {
		this.name = name;
		// Every group goes through addGroup, so an unregistered group makes construction fail.
		for (AnalysisGroupDescriptor group : groups) {
			addGroup(group);
		}
		// The annotated boolean fields are exposed only after the name and the groups have been
		// set.
		autoExpose();
	}

	/** Returns the displayed name of this preset. */
	public String getName() {
		return name;
	}

	/**
	 * Adds the given group to this preset. Only registered groups may be added.
	 */
	public void addGroup(AnalysisGroupDescriptor group) {
		CCSMAssert.isTrue(group.isRegistered(), "May only add groups that have been registered.");
		// Duplicates are not checked here, so adding the same group twice stores its name twice.
		groupNames.add(group.getName());
	}

	/**
	 * Returns the names of the groups that are to be included by this preset.
	 */
	public UnmodifiableList<String> getGroupNames() {
		return CollectionUtils.asUnmodifiable(groupNames);
	}

	/**
	 * Removes the given groups from this template.
	 */
	public void removeGroups(Collection<String> groupNamesToRemove) {
		// Copying through a HashSet also removes duplicate names and does not keep the original
		// group order.
		Set<String> newGroupNames = new HashSet<>(groupNames);
		newGroupNames.removeAll(groupNamesToRemove);
		groupNames.clear();
		groupNames.addAll(newGroupNames);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy parameter) {
		// nothing to do
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}
