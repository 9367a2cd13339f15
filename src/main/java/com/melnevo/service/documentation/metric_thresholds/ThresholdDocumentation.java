package com.melnevo.service.documentation.metric_thresholds;

import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Semantic documentation of the result of a metric threshold configuration. */
public class ThresholdDocumentation extends DocumentationNodeBase<ThresholdDocumentation> {

	/** Stores the explanations of thresholds. */
	private static HashMap<String, String> thresholdExplanations = thresholdAndExplanations();

	/** The threshold configuration associated with this documentation. */
	private MetricThresholdConfiguration configuration;

	/** Constructor. */
	public ThresholdDocumentation(String name, MetricThresholdConfiguration configuration) {
		// The documentation node has no parent; it is always a single root.
		super(name, null);
		this.configuration = configuration;
	}

	/** A threshold documentation does not have any children. */
	@Override
	protected List<ThresholdDocumentation> getChildren() {
		return CollectionUtils.emptyList();
	}

	/** Appends a title in the markdown document. */
	@Override
	protected void layoutPrefix(Layouter layouter) {
		// The name is escaped so markdown characters in a configuration name do not change the
		// heading.
		layouter.appendHeading("Metric Threshold Configuration: " + layouter.escape(name), 1);
	}

	/**
	 * Appends the content of the markdown document.
	 */
	@Override
	protected void layoutStart(Layouter layouter) {
		super.layoutStart(layouter);

		// Documentation description
		layouter.appendNewParagraph();
		layouter.append(
				"Quality indicators are assessed based on whether contained metrics meet their thresholds.");

		layouter.appendNewParagraph();
		layouter.append(
				"Metrics are assessed using two thresholds. If not specified otherwise, a metric gets a green assessment, "
				+ "if it does not violate any threshold. It gets a yellow assessment, if it violates the yellow threshold, and "
				+ "a red assessment, once the red threshold is violated.");

		layouter.appendNewParagraph();

		// Iterate all thresholds in the metric threshold configuration
		List<MetricThresholdGroup> groups = new ArrayList<MetricThresholdGroup>();
		// If resolving inherited groups fails, the output stops after the introduction with no
		// tables and no error reported to the caller.
		try {
			groups = configuration.computeTransitiveMetricThresholdGroups();
		} catch (MetricThresholdConfigurationException exception) {
			// Ignore exception and stop rendering the groups
			return;
		}

		for (MetricThresholdGroup group : groups) {
			// The whole heading text is escaped, including the fixed prefix, so characters in
			// group names are rendered literally.
			layouter.appendHeading(layouter.escape("Quality Indicator: " + group.getName()), 2);
			layouter.appendNewLine();

			layouter.appendTableStart();

			// Table Header
			layouter.appendTableHeader("Metric", "Yellow Threshold", "Red Threshold", "Explanation");

			// Table horizontal line
			layouter.appendTableHorizontalLine(4);

			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				String name = threshold.getDisplayName();
				String yellow = getThresholdString(threshold.getThresholdYellow());
				String red = getThresholdString(threshold.getThresholdRed());
				// Lookup is by exact display name, so a renamed metric silently falls back to "-".
				String explanation = thresholdExplanations.get(threshold.getDisplayName());

				// There is always the possibility that the explanations do not cover all
				// thresholds, therefore we set an explanation in any case
				if (explanation == null) {
					explanation = "-";
				}

				layouter.appendTableRow(name, yellow, red, explanation);
			}
			layouter.appendTableEnd();
			layouter.appendNewParagraph();
		}

	}

	/**
	 * Get the threshold notation. Return "none" if the threshold is null.
	 */
	private static String getThresholdString(Double threshold) {

		String thresholdString = "none";
		if (threshold != null) {
			// Double.toString gives forms like "0.5" or "1.0E7" for large values.
			thresholdString = threshold.toString();
		}

		return thresholdString;
	}

	/**
	 * Returns a map of standard thresholds and their respective explanations.
	 */
	private static HashMap<String, String> thresholdAndExplanations() {
		// Keys must match threshold display names exactly; the map is built once and shared by all
		// instances.
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("Build Stability", "Assesses the number of build failures.");
		map.put("Test Stability", "Assesses the number of test failures.");
		map.put("Test Coverage", "Requires test coverage to be above the specified thresholds.");
		map.put("Policy Violations", "Requires policy violations to be below the specified thresholds.");

		map.put("Cloud Readiness Findings", "Assesses the number of cloud readiness findings.");
		map.put("Critical Maintainability Findings", "Assesses the number of critical maintainability findings.");
		map.put("Maintainability Findings Density",
				"Requires findings density to be below the specified thresholds. Findings density is measured in number of findings per 1,000 lines of code.");
		map.put("Security Findings", "Assesses the number of security findings.");

		map.put("Clone Coverage", "Requires clone coverage to be below the specified thresholds.");

		map.put("File Size Assessment", "Requires the amount of code in very long (red) files to be below the red "
				+ "threshold and the amount of code in long (yellow) and very long (red) files combined to be below "
				+ "the yellow threshold.");
		map.put("Method Length Assessment", "Requires the amount of code in very long (red) methods to be below the red "
				+ "threshold and the amount of code in long (yellow) and very long (red) methods combined to be below "
				+ "the yellow threshold.");
		map.put("Nesting Depth Assessment", "Requires the amount of code in very deeply nested (red) methods to be below "
				+ "the red threshold and the amount of code in deeply nested (yellow) and very deeply nested (red) methods "
				+ "combined to be below the yellow threshold.");

		return map;
	}
}
