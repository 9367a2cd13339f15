package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a list of metric thresholds grouped by category. Additionally, this
 * configuration keeps track of the parent configuration it inherits.
 */
@ExportToJavaScript
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1;

	/**
	 * Only this name is serialized; the resolved base object is transient, so after
	 * deserialization the name may be set while getBaseConfiguration() is empty until the base is
	 * resolved again.
	 */
	@JsonProperty("baseConfigurationName")
	@Nullable
	private String baseConfigurationName;

	/** The resolved base configuration, not serialized. */
	private transient Optional<MetricThresholdConfiguration> baseConfiguration = Optional.empty();

	/**
	 * Holds only the groups declared here; inherited groups are merged on demand by
	 * computeTransitiveMetricThresholdGroups and never stored in this list.
	 */
	@JsonProperty("metricThresholdGroupList")
	private final List<MetricThresholdGroup> metricThresholdGroupList = new ArrayList<>();

	/** Constructor */
	@JsonCreator
	public MetricThresholdConfiguration(@JsonProperty("name") String name) {
		super(name);
	}

	/** Constructor */
	public MetricThresholdConfiguration(String name, MetricThresholdConfiguration baseConfiguration) {
		this(name);
		// Goes through the setter so the base name is filled from the given configuration; passing
		// null leaves the name null.
		this.setBaseConfiguration(baseConfiguration);
	}

	/** Constructor */
	public MetricThresholdConfiguration(String name, List<MetricThresholdGroup> metricThresholdGroups) {
		this(name);
		// The given groups are added, not copied, so later changes to those group objects show up
		// in this configuration.
		this.metricThresholdGroupList.addAll(metricThresholdGroups);
	}

	/** Returns the parent configuration's name. */
	public String getBaseConfigurationName() {
		return baseConfigurationName;
	}

	/** Sets (and overrides) the parent configuration's name. */
	public void setBaseConfigurationName(String baseConfigurationName) {
		this.baseConfigurationName = baseConfigurationName;
	}

	/**
	 * Sets the base configuration without checking for cycles. If the given
	 * configuration is not null, its name is also stored as base configuration
	 * name.
	 */
	public void setBaseConfiguration(MetricThresholdConfiguration baseConfiguration) {
		// Setting null clears the resolved base but keeps any earlier base name, so
		// hasBaseConfiguration() can stay true with no base loaded.
		this.baseConfiguration = Optional.ofNullable(baseConfiguration);
		if (this.baseConfiguration.isPresent()) {
			baseConfigurationName = this.baseConfiguration.get().getName();
		}
	}

	/** Returns the base configuration or an empty Optional object. */
	public Optional<MetricThresholdConfiguration> getBaseConfiguration() {
		// Transient fields are not restored by Java deserialization, so the field can be null
		// here; it is reset lazily instead of in a readObject hook.
		if (baseConfiguration == null) {
			// can be the case after deserialization
			baseConfiguration = Optional.empty();
		}
		return baseConfiguration;
	}

	/** Indicates if parent configuration exists or not. */
	public boolean hasBaseConfiguration() {
		// Checks the name, not the resolved object; a name without a loaded base makes
		// verifyBaseConfigurationsLoaded throw.
		return !StringUtils.isEmpty(this.baseConfigurationName);
	}

	/** Creates and adds a new MetricThresholdGroup object. */
	public MetricThresholdGroup addMetricThresholdGroup(String name) {
		MetricThresholdGroup mapping = new MetricThresholdGroup(name);
		metricThresholdGroupList.add(mapping);
		return mapping;
	}

	/** Adds a MetricThresholdGroup to the list. */
	public void addMetricThresholdGroup(MetricThresholdGroup listToAdd) {
		metricThresholdGroupList.add(listToAdd);
	}

	/** Returns the list of MetricThresholdGroups defined in this configuration only. */
	protected List<MetricThresholdGroup> getMetricThresholdGroupsOfThisConfiguration() {
		return metricThresholdGroupList;
	}

	/**
	 * Walks the hierarchy of the metric threshold configuration from the metric
	 * threshold group of this configuration down to its base configurations.
	 * <p>
	 * During the merge, the order hints of the thresholds are considered, and
	 * the thresholds inheritance information is updated.
	 */
	public List<MetricThresholdGroup> computeTransitiveMetricThresholdGroups()
			throws MetricThresholdConfigurationException {
		// Only the merged path applies order hints and sets inheritance flags; without a base, the
		// own groups are returned read-only and unchanged.
		if (hasBaseConfiguration()) {
			List<MetricThresholdGroup> metricThresholdGroups = createMergedMetricThresholdGroups();
			applyOrderHints(metricThresholdGroups);
			return metricThresholdGroups;
		}
		return CollectionUtils.asUnmodifiable(getMetricThresholdGroupsOfThisConfiguration());
	}

	/**
	 * Returns this configuration if it has no base configuration. Otherwise
	 * returns a copy of this configuration containing the groups merged from
	 * all base configurations.
	 */
	public MetricThresholdConfiguration createEvaluatedConfigurationFromBaseConfigurations()
			throws MetricThresholdConfigurationException {
		if (!hasBaseConfiguration()) {
			return this;
		}
		// Checked before copying so a missing or cyclic base fails here instead of leaving a
		// half-built copy.
		verifyBaseConfigurationsLoaded();
		MetricThresholdConfiguration clone = new MetricThresholdConfiguration(getName());
		clone.setBaseConfiguration(getBaseConfiguration().get());
		// The copy holds the merged groups, so any base it later walks would add the inherited
		// thresholds a second time.
		clone.metricThresholdGroupList.addAll(computeTransitiveMetricThresholdGroups());
		return clone;
	}

	/**
	 * Merges the thresholds from inherited configurations and returns the list
	 * of metric threshold groups.
	 */
	private List<MetricThresholdGroup> createMergedMetricThresholdGroups() throws MetricThresholdConfigurationException {
		// Group and threshold order come from first insertion, which is the root base, because the
		// hierarchy is walked from the root down.
		LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> groupNameToThresholdNameMap = collectThresholdsInHierarchy();

		// Builds the metric threshold group based on the collected thresholds.
		List<MetricThresholdGroup> mergedMetricThresholdGroups = new ArrayList<>();
		for (Map.Entry<String, LinkedHashMap<String, MetricThreshold>> groupNameToThresholdNameEntry : groupNameToThresholdNameMap
				.entrySet()) {
			MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(groupNameToThresholdNameEntry.getKey());
			// Each display name appears once per group; the value is the threshold from the most
			// derived configuration that defines it.
			metricThresholdGroup.addMetricThresholds(groupNameToThresholdNameEntry.getValue().values());
			mergedMetricThresholdGroups.add(metricThresholdGroup);
		}
		return mergedMetricThresholdGroups;
	}

	/**
	 * Reorders elements based on the order hints of metric thresholds.
	 * 
	 * @see MetricThreshold#getOrderHint()
	 */
	private static void applyOrderHints(List<MetricThresholdGroup> metricThresholdGroups) {
		metricThresholdGroups.forEach(group -> group.reorderThresholdsBasedOnOrderHints());
	}

	/** Returns all thresholds with their group name collected in the hierarchy. */
	private LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> collectThresholdsInHierarchy()
			throws MetricThresholdConfigurationException {
		// Gets the threshold configuration hierarchy
		LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> groupNameToThresholdNameMap = new LinkedHashMap<>();
		List<MetricThresholdConfiguration> configurationHierarchy = getConfigurationHierarchy();

		// Builds the map based on the threshold configuration hierarchy entries
		Collections.reverse(configurationHierarchy);
		for (MetricThresholdConfiguration configuration : configurationHierarchy) {

			List<MetricThresholdGroup> metricThresholdGroups = configuration
					.getMetricThresholdGroupsOfThisConfiguration();
			for (MetricThresholdGroup thresholdGroup : metricThresholdGroups) {

				collectMetricThresholdsFromGroups(configuration, thresholdGroup, groupNameToThresholdNameMap);
			}
		}
		return groupNameToThresholdNameMap;
	}

	/**
	 * Collects all metric threshold from the group, and assigns their values
	 */
	private void collectMetricThresholdsFromGroups(MetricThresholdConfiguration configuration,
			MetricThresholdGroup sourceThresholdGroup,
			LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> groupNameToThresholdNameMap) {
		String groupName = sourceThresholdGroup.getName();
		// The first configuration that defines a group fixes its position; later configurations
		// only add to or replace thresholds inside it.
		groupNameToThresholdNameMap.computeIfAbsent(groupName, group -> new LinkedHashMap<>());
		LinkedHashMap<String, MetricThreshold> thresholdNameToThreshold = groupNameToThresholdNameMap.get(groupName);

		List<MetricThreshold> metricThresholds = sourceThresholdGroup.getMetricThresholdList();
		for (MetricThreshold childMetricThreshold : metricThresholds) {
			// Matching is by display name, so a child threshold with the same display name
			// replaces the inherited one while keeping its earlier map position.
			thresholdNameToThreshold.put(childMetricThreshold.getDisplayName(), childMetricThreshold);
			// Identity comparison, not equals, because equals compares only names and a base could
			// share this configuration's name.
			if (configuration != this) {
				// only set the inherited flag if it's from a parent
				childMetricThreshold.setInheritedFrom(configuration);
			}
		}
	}

	/**
	 * Returns the base threshold configuration if it is defined. Otherwise
	 * returns an empty optional. Also makes sure that no cycles exist when
	 * retrieving the base configuration. If one is found, an exception is
	 * thrown.
	 */
	private Optional<MetricThresholdConfiguration> getBaseConfigurationWithCycleCheck(
			Set<MetricThresholdConfiguration> alreadyVisitedConfigurations)
			throws MetricThresholdConfigurationException {
		if (getBaseConfiguration().isPresent()) {
			// The visited set uses equals and hashCode, which compare names only, so two distinct
			// configurations with the same name count as a loop.
			if (alreadyVisitedConfigurations.contains(getBaseConfiguration().get())) {
				throw new MetricThresholdConfigurationException(
						"Loop detected: " + getBaseConfiguration().get().getName());
			}
			// Added only after the check; callers must seed the set with the starting
			// configuration if it should count as visited.
			alreadyVisitedConfigurations.add(getBaseConfiguration().get());
		}
		return getBaseConfiguration();
	}

	/**
	 * Returns this threshold configuration and all inherited ones, starting
	 * with this configuration followed by its base configurations.
	 */
	protected List<MetricThresholdConfiguration> getConfigurationHierarchy()
			throws MetricThresholdConfigurationException {
		// Runs first so a name without a loaded base fails with a clear message instead of
		// silently ending the hierarchy early.
		verifyBaseConfigurationsLoaded();

		List<MetricThresholdConfiguration> configurations = new ArrayList<>();
		Set<MetricThresholdConfiguration> alreadyVisitedConfigurations = new HashSet<>();
		// This configuration is not put into the visited set, so a base that leads back to it is
		// found only when that base is reached a second time.
		Optional<MetricThresholdConfiguration> configuration = Optional.of(this);
		while (configuration.isPresent()) {
			configurations.add(configuration.get());

			// inheritance cycle prevention
			configuration = configuration.get().getBaseConfigurationWithCycleCheck(alreadyVisitedConfigurations);
		}
		return configurations;
	}

	/** Finds the metric threshold identified by the given identifier. */
	public Optional<MetricThreshold> findThreshold(MetricThresholdIdentifier thresholdIdentifier)
			throws MetricThresholdConfigurationException {
		return findThreshold(thresholdIdentifier.getGroupName(), thresholdIdentifier.getThresholdDisplayName());
	}

	/**
	 * Locates the metric threshold by group name and metric threshold's display
	 * name.
	 */
	public Optional<MetricThreshold> findThreshold(String thresholdGroupName, String thresholdDisplayName)
			throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded();
		return findThreshold(thresholdGroupName, thresholdDisplayName, new HashSet<>());
	}

	/** Do not call this directly, use the method without set parameter. */
	private Optional<MetricThreshold> findThreshold(String thresholdGroupName, String thresholdDisplayName,
			Set<MetricThresholdConfiguration> alreadyVisited) throws MetricThresholdConfigurationException {
		Optional<MetricThreshold> threshold = findThresholdInThisConfiguration(thresholdGroupName, thresholdDisplayName);
		// A lookup found in this configuration stops the search, so a child's threshold hides a
		// base threshold with the same group and display name.
		if (!threshold.isPresent() && getBaseConfiguration().isPresent()) {
			// inheritance cycle prevention
			return getBaseConfigurationWithCycleCheck(alreadyVisited).get().findThreshold(thresholdGroupName,
					thresholdDisplayName, alreadyVisited);
		} else {
			return threshold;
		}
	}

	/**
	 * Searches for the metric threshold group with the given name in this
	 * configuration and not in parent configurations. If no group with the given
	 * name exists, an empty optional is returned.
	 */
	private Optional<MetricThresholdGroup> findGroupInThisConfiguration(String groupName) {
		// Fails fast on a null group name instead of matching no group.
		CCSMAssert.isNotNull(groupName);
		return this.metricThresholdGroupList.stream()
				.filter(metricThresholdGroup -> metricThresholdGroup.getName().equals(groupName)).findFirst();
	}

	/**
	 * Retrieves a metric threshold with the given display name in a given
	 * metric threshold group and this configuration. In case this threshold
	 * configuration contains no group with the given name, the method returns
	 * an empty optional.
	 */
	protected Optional<MetricThreshold> findThresholdInThisConfiguration(String metricThresholdGroupName,
			String thresholdDisplayName) {
		Optional<MetricThresholdGroup> metricThresholdGroup = findGroupInThisConfiguration(metricThresholdGroupName);

		if (metricThresholdGroup.isPresent()) {
			return metricThresholdGroup.get().findThresholdByDisplayName(thresholdDisplayName);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Validates the configuration data and adjust values, if necessary.
	 */
	public void adjustAndValidateData() throws MetricThresholdConfigurationException {
		// Adjustment comes first so validation sees the normalized values, such as empty lists in
		// place of null.
		adjustData();
		validateData();
	}

	/**
	 * Adjustment on {@link MetricThresholdConfiguration} values, e.g. replace
	 * {@code null} lists with empty lists
	 */
	protected void adjustData() {
		for (MetricThresholdGroup metricThresholdGroup : metricThresholdGroupList) {
			metricThresholdGroup.adjustValues();
		}
	}

	/**
	 * Validates the {@link MetricThresholdConfiguration} data, such as metric
	 * categories and inheritance loop
	 */
	protected void validateData() throws MetricThresholdConfigurationException {
		// Checked before the groups so an inheritance loop is reported even when the groups are
		// valid.
		checkForCycle();
		for (MetricThresholdGroup metricThresholdGroup : metricThresholdGroupList) {
			metricThresholdGroup.validate();
		}
	}

	/** Checks for an inheritance cycle in the parents. */
	protected void checkForCycle() throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded();
		Set<MetricThresholdConfiguration> alreadyVisitedConfigurations = new HashSet<>();
		// Seeded with this configuration so a base chain that returns to it is reported at once.
		alreadyVisitedConfigurations.add(this);
		Optional<MetricThresholdConfiguration> currentConfiguration = getBaseConfigurationWithCycleCheck(
				alreadyVisitedConfigurations);
		while (currentConfiguration.isPresent()) {
			currentConfiguration = currentConfiguration.get().getBaseConfigurationWithCycleCheck(
					alreadyVisitedConfigurations);
		}
	}

	/**
	 * If a parent configuration is defined, checks if it is loaded and fails
	 * with an exception otherwise.
	 */
	protected void verifyBaseConfigurationsLoaded() throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded(new HashSet<>());
	}

	/** Do not call this directly, use the method without set parameter. */
	private void verifyBaseConfigurationsLoaded(Set<MetricThresholdConfiguration> alreadyVisitedConfigurations)
			throws MetricThresholdConfigurationException {
		if (!hasBaseConfiguration()) {
			return;
		}
		if (getBaseConfiguration().isPresent()) {
			// The shared set makes the recursion stop with an exception on a loop instead of
			// recursing without end.
			getBaseConfigurationWithCycleCheck(alreadyVisitedConfigurations).get()
					.verifyBaseConfigurationsLoaded(alreadyVisitedConfigurations);
		} else {
			throw new MetricThresholdConfigurationException("Base configuration specified but not loaded");
		}
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Identity is the name only, matching equals, so configurations are unique by name in sets
		// and maps.
		return getName().hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof MetricThresholdConfiguration) {
			MetricThresholdConfiguration other = (MetricThresholdConfiguration) obj;
			return getName().equals(other.getName());
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Printing the base prints its own base in turn, so a cyclic chain would recurse here
		// without end.
		return "MetricThresholdConfiguration [name=" + getName() + ", baseConfiguration=" + getBaseConfiguration().orElse(null) + "]";
	}

}
