package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Descriptor for a group of configuration items.
 */
public class AnalysisGroupDescriptor {

	/** The name of this group. */
	@JsonProperty("name")
	private final String name;

	/** Configuration items by name. */
	@JsonIgnore
	@XStreamOmitField
	private final Map<String, ConfigurationItemBase> configItemsByName = new HashMap<>();

	/** Configuration items in the order they were added. */
	@JsonProperty("configItems")
	private final List<ConfigurationItemBase> configItems = new ArrayList<>();

	/** List of checks not configured in this group. */
	@JsonProperty("unconfiguredChecks")
	private List<String> unconfiguredChecks = new ArrayList<>();

	/** Marker flag whether this group has been registered. */
	@JsonProperty("registered")
	private boolean registered = false;

	/**
	 * Constructor. This adds all given configuration items to the group.
	 */
	public AnalysisGroupDescriptor(String name, ConfigurationItemBase... items) {
		this.name = name;

		for (ConfigurationItemBase item : items) {
			add(item);
		}
	}

	/** Returns name. */
	public String getName() {
		return name;
	}

	/** Adds the given configuration item. */
	public void add(ConfigurationItemBase item) {
		String name = item.getName();
		// Names must be unique within a group, since the map lookup could otherwise return a
		// different item than the ordered list holds.
		CCSMAssert.isFalse(configItemsByName.containsKey(name),
				"Duplicate config item \"" + name + "\" in analysis group \"" + getName() + "\"");
		// Both collections are updated together: the map serves lookups by name and the list keeps
		// insertion order for serialization and iteration.
		configItemsByName.put(name, item);
		configItems.add(item);
	}

	/** Returns all configuration items in this group. */
	public UnmodifiableList<ConfigurationItemBase> getConfigurationItems() {
		return CollectionUtils.asUnmodifiable(configItems);
	}

	/**
	 * Returns a configuration item by name, or null if not present.
	 * <p>
	 * NOTE: This assumes that names are case sensitive!
	 */
	public ConfigurationItemBase getConfigurationItem(String name) {
		return configItemsByName.get(name);
	}

	/**
	 * Returns all analysis configurations that are referenced by the items of this group
	 * whose required tool is present.
	 */
	public Collection<AnalysisConfigurationBase> getReferencedConfigurations(Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Identity set, so one configuration object shared by several items appears once even if
		// its equals is overridden.
		Set<AnalysisConfigurationBase> configurations = new IdentityHashSet<>();

		// Iterates the map, so the order of the result is not the insertion order.
		for (ConfigurationItemBase configItem : configItemsByName.values()) {
			if (!configItem.requiredToolPresent(tools)) {
				continue;
			}

			ConfigurationBase configuration = configItem.getConfiguration();
			if (configuration instanceof AnalysisConfigurationBase) {
				configurations.add((AnalysisConfigurationBase) configuration);
			} else {
				// Every item whose tool is present must belong to an analysis configuration; any
				// other kind of configuration aborts the whole lookup.
				throw new ProjectConfigurationException("Config item returned non-analysis configuration!");
			}
		}
		return configurations;
	}

	/** Return whether group has been registered. */
	boolean isRegistered() {
		return registered;
	}

	/** Set the group as registered. */
	public void setRegistered() {
		registered = true;
	}

	/** Adds a check to the list of unconfigured checks. */
	public void addUnconfiguredCheck(String checkReadableName) {
		// Duplicates are not filtered; the same check may be listed twice.
		unconfiguredChecks.add(checkReadableName);
	}

	/**
	 * Returns the list of unconfigured checks.
	 */
	public List<String> getUnconfiguredChecks() {
		return CollectionUtils.asUnmodifiable(unconfiguredChecks);
	}

	/**
	 * Returns whether any configuration item of this group is active.
	 */
	public boolean isActive() {
		return configItems.stream().anyMatch(ConfigurationItemBase::isActive);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}
