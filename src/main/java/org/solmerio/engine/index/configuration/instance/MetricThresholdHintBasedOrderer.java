package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;

/** Helper class to order metric thresholds based on the order hints. */
final class MetricThresholdHintBasedOrderer {

	/** List of metric thresholds that should be ordered. Will not be changed. */
	private final List<MetricThreshold> inputThresholds;

	/** Will be filled with the thresholds in the given order. */
	private List<MetricThreshold> orderedThresholds;

	/** Set of already processed thresholds. */
	private Set<MetricThreshold> processedThresholds;

	/**
	 * A map containing the thresholds by their declared preceding threshold display names.
	 */
	private ListMap<String, MetricThreshold> thresholdsByPrecedingDisplayName = new ListMap<>();

	/**
	 * Private constructor that initializes the input threshold list.
	 *
	 * @param metricThresholdList
	 *            The list of metric thresholds that should be ordered. Will not be changed.
	 */
	private MetricThresholdHintBasedOrderer(List<MetricThreshold> metricThresholdList) {
		// Keeps a reference to the caller's list, not a copy. This class only reads it.
		inputThresholds = metricThresholdList;
	}

	/**
	 * Orders the given list of metric thresholds.
	 * 
	 * @return The ordered list of metric thresholds. Will share elements with {@code thresholdsToOrder} and vice versa.
	 */
	public static List<MetricThreshold> order(List<MetricThreshold> thresholdsToOrder) {
		// A new instance per call keeps the working state of separate orderings apart.
		MetricThresholdHintBasedOrderer orderer = new MetricThresholdHintBasedOrderer(thresholdsToOrder);
		orderer.order();
		return orderer.getOrderedThresholds();
	}

	/** Gets the result of the ordering. */
	private List<MetricThreshold> getOrderedThresholds() {
		return orderedThresholds;
	}

	/**
	 * Orders the input threshold list and stores the result in {@link #orderedThresholds}. Will assume that the hints
	 * represent a valid order, otherwise the result may be inconsistent.
	 */
	private void order() {
		orderedThresholds = new ArrayList<>();
		processedThresholds = new HashSet<>();

		// The hint map must be complete before any threshold is placed, so every follower is known
		// when its predecessor is reached.
		fillThresholdsByPrecedingDisplayName();

		// Thresholds whose preceding name is this marker go to the very front, before any
		// threshold placed by input order.
		addThresholdsByPrecedingDisplayNameToResult("##FIRST##");

		Set<String> displayNames = new HashSet<>();
		for (MetricThreshold threshold : inputThresholds) {
			displayNames.add(threshold.getDisplayName());
		}

		// Every threshold not yet placed and not following a known threshold keeps its input position
		// and is directly followed by the thresholds that name it as predecessor. A hint naming an
		// unknown display name never matches, so that threshold is placed at its own input position.
		for (MetricThreshold threshold : inputThresholds) {
			if (processedThresholds.contains(threshold)
					|| displayNames.contains(threshold.getPrecedingThresholdDisplayName())) {
				continue;
			}
			// add the threshold to the result and mark as processed
			orderedThresholds.add(threshold);
			processedThresholds.add(threshold);

			addThresholdsByPrecedingDisplayNameToResult(threshold.getDisplayName());
		}

		// Thresholds whose hints form a cycle are not reached above; they keep their input order.
		for (MetricThreshold threshold : inputThresholds) {
			if (processedThresholds.add(threshold)) {
				orderedThresholds.add(threshold);
				addThresholdsByPrecedingDisplayNameToResult(threshold.getDisplayName());
			}
		}
	}

	/**
	 * Marks and adds all thresholds to the result that declare the threshold with the given display name as their
	 * preceding one.
	 */
	private void addThresholdsByPrecedingDisplayNameToResult(String precedingDisplayName) {
		// Followers are added recursively, so each follower is directly followed by its own
		// followers. Thresholds already placed are skipped.
		if (!thresholdsByPrecedingDisplayName.containsCollection(precedingDisplayName)) {
			return;
		}
		List<MetricThreshold> thresholds = thresholdsByPrecedingDisplayName.getCollection(precedingDisplayName);
		for (MetricThreshold threshold : thresholds) {
			if (processedThresholds.contains(threshold)) {
				continue;
			}
			orderedThresholds.add(threshold);
			processedThresholds.add(threshold);
			addThresholdsByPrecedingDisplayNameToResult(threshold.getDisplayName());
		}
	}

	/** Fill the list {@link #thresholdsByPrecedingDisplayName} based on the {@link #inputThresholds}. */
	private void fillThresholdsByPrecedingDisplayName() {
		for (MetricThreshold threshold : inputThresholds) {
			// A null preceding name means no hint; the threshold is placed purely by input order.
			if (threshold.getPrecedingThresholdDisplayName() == null) {
				continue;
			}
			thresholdsByPrecedingDisplayName.add(threshold.getPrecedingThresholdDisplayName(), threshold);
		}
	}
}
