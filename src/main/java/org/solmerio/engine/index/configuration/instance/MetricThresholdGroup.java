package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Group of metric thresholds. */
@ExportToJavaScript
public class MetricThresholdGroup extends NamedConfigurableObjectBase {

	/** Auto-generated default serialization ID */
	private static final long serialVersionUID = 1L;

	/** List of all metric thresholds of this group. */
	@JsonProperty("metricThresholdList")
	private final List<MetricThreshold> metricThresholdList = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public MetricThresholdGroup(@JsonProperty("name") String name) {
		super(name);
	}

	/** Gets {@link #metricThresholdList}. */
	public UnmodifiableList<MetricThreshold> getMetricThresholdList() {
		return CollectionUtils.asUnmodifiable(metricThresholdList);
	}

	/**
	 * Creates and returns a new metric threshold for the given metric and adds it to
	 * {@link #metricThresholdList}.
	 */
	public MetricThreshold addMetricThreshold(String metricName) {
		MetricThreshold threshold = new MetricThreshold(metricName);
		metricThresholdList.add(threshold);
		return threshold;
	}

	/**
	 * Adds the given metric threshold to {@link #metricThresholdList} ensuring that the resulting list does not
	 * contain duplicate display names.
	 */
	public void addMetricThreshold(MetricThreshold metricThreshold) throws MetricThresholdConfigurationException {

		// Validates a copy with the new entry first, so a duplicate display name throws before the
		// group is changed and leaves the list as it was.
		List<MetricThreshold> temp = new ArrayList<>(metricThresholdList);
		temp.add(metricThreshold);
		validateDisplayNamesUnique(temp);

		metricThresholdList.add(metricThreshold);
	}

	/** Adds all given metric thresholds to {@link #metricThresholdList}. */
	public void addMetricThresholds(Collection<MetricThreshold> metricThresholds) {
		// Adds without the display-name check; duplicates among these entries are only reported by
		// a later validate().
		metricThresholdList.addAll(metricThresholds);
	}

	/** Finds the threshold with given the display name {@code displayName}. */
	public Optional<MetricThreshold> findThresholdByDisplayName(String displayName) {
		CCSMAssert.isNotNull(displayName);
		return metricThresholdList.stream().filter(threshold -> threshold.getDisplayName().equals(displayName))
				.findFirst();
	}

	/** Validates all contained thresholds and ensures their display names are unique. */
	public void validate() throws MetricThresholdConfigurationException {
		// Each threshold's own validation runs before the uniqueness check, so its error is
		// reported first.
		for (MetricThreshold metricThreshold : metricThresholdList) {
			metricThreshold.validate();
		}
		validateDisplayNamesUnique();
	}

	/** Tests whether {@link #metricThresholdList} contains no duplicate display names. */
	protected void validateDisplayNamesUnique() throws MetricThresholdConfigurationException {
		validateDisplayNamesUnique(metricThresholdList);
	}

	/** Tests whether the given thresholds contain no duplicate display names. */
	protected void validateDisplayNamesUnique(List<MetricThreshold> metricThresholds)
			throws MetricThresholdConfigurationException {
		Set<String> displayNames = new HashSet<>();
		for (MetricThreshold metricThreshold : metricThresholds) {
			// Set.add returns false on the second occurrence of a name, so the exception names the
			// first repeated display name. Two thresholds with a null display name also count as
			// duplicates.
			boolean added = displayNames.add(metricThreshold.getDisplayName());
			if (!added) {
				throw new MetricThresholdConfigurationException(
						"The group '" + getName() + "' contains a threshold with a non-unique display name: "
								+ metricThreshold.getDisplayName());
			}
		}
	}

	/**
	 * Applies default values and migrations to all contained {@link MetricThreshold}s.
	 */
	public void adjustValues() {
		metricThresholdList.forEach(MetricThresholdBase::adjustValues);
	}

	/**
	 * Reorders the list of metric thresholds based on the order hints.
	 */
	public void reorderThresholdsBasedOnOrderHints() {
		// An empty group has nothing to order, so the orderer is skipped.
		if (metricThresholdList.isEmpty()) {
			return;
		}
		// The order must be computed before clearing, because the orderer reads this same list.
		List<MetricThreshold> orderedThresholds = MetricThresholdHintBasedOrderer.order(metricThresholdList);
		// The list is refilled in place because the field is final.
		metricThresholdList.clear();
		metricThresholdList.addAll(orderedThresholds);
	}
}
