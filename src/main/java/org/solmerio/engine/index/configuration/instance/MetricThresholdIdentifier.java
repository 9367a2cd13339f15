package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a metric threshold in the configuration by its group name and display name.
 */
public class MetricThresholdIdentifier implements Serializable {

	/** Auto-generated default serialization ID */
	private static final long serialVersionUID = 1L;

	/** The name of the threshold group. */
	private final String groupName;

	/**
	 * The display name of the {@link MetricThreshold}.
	 */
	private final String thresholdDisplayName;

	/** Constructor for a threshold within the given group. */
	public MetricThresholdIdentifier(MetricThresholdGroup group, MetricThreshold threshold) {
		this(group.getName(), threshold);
	}

	/** Constructor for a threshold within the group with the given name. */
	public MetricThresholdIdentifier(String groupName, MetricThreshold threshold) {
		this(groupName, threshold.getDisplayName());
	}

	/**
	 * Constructor.
	 */
	public MetricThresholdIdentifier(String groupName, String thresholdDisplayName) {
		// Both parts are non-null from here on, so equals and hashCode need no null checks.
		this.groupName = Objects.requireNonNull(groupName);
		this.thresholdDisplayName = Objects.requireNonNull(thresholdDisplayName);
	}

	/** Getter for {@link #groupName} */
	public String getGroupName() {
		return groupName;
	}

	/** Getter for {@link #thresholdDisplayName} */
	public String getThresholdDisplayName() {
		return thresholdDisplayName;
	}

	@Override
	public int hashCode() {
		// Combines both parts, so the same display name in different groups usually hashes
		// differently.
		return groupName.hashCode() + 31 * thresholdDisplayName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MetricThresholdIdentifier) {
			MetricThresholdIdentifier other = (MetricThresholdIdentifier) obj;
			// Equal only when both the group name and the display name match.
			return groupName.equals(other.groupName) && thresholdDisplayName.equals(other.thresholdDisplayName);
		}
		return false;
	}

	@Override
	public String toString() {
		// Joins the two names with a dot, e.g. group "Main" and threshold "Coverage" give
		// "Main.Coverage".
		return groupName + "." + thresholdDisplayName;
	}

}
