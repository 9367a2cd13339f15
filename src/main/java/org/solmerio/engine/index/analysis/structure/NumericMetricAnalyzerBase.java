package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * A class that analyzes {@link TokenElementInfo} for a single numeric metric value.
 */
public abstract class NumericMetricAnalyzerBase {

	/**
	 * Category for report items from too high/too low numbers for code quality metrics.
	 */
	public static final String METRIC_VIOLATIONS_FINDING_CATEGORY = "Metric Violations";

	/**
	 * Property of a metric finding storing the measured value.
	 */
	public static final String VALUE_FINDING_PROPERTY = "Value";

	/**
	 * Order matters: see reportMetricValue, where only the first violated threshold yields a
	 * finding.
	 */
	private final List<ThresholdInfo> thresholds = new ArrayList<>();

	/**
	 * Helper flag storing whether there has already been a value for this element.
	 */
	private boolean hadValue = false;

	/** Aggregate value so far for the current element. */
	private double currentAggregate = 0.0;

	/** The currently analyzed element. */
	protected TokenElementInfo currentElement;

	/**
	 * Offset transformer.
	 */
	protected StringOffsetTransformer currentOffsetTransformer;

	/**
	 * Offset converter for the current raw text.
	 */
	protected LineOffsetConverter currentRawLineOffsetConverter;

	/**
	 * Offset converter for the current filtered text.
	 */
	protected LineOffsetConverter currentLineOffsetConverter;

	private final PairList<String, Serializable> metricValues = new PairList<>();

	/**
	 * Findings are keyed by the uniform path of the finding's location.
	 */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Logger to be used by subclasses. */
	protected final ILogger logger;

	/**
	 * Ctor
	 * 
	 * @param logger
	 *            the logger to use
	 */
	protected NumericMetricAnalyzerBase(ILogger logger) {
		this.logger = logger;
	}

	/**
	 * Sets threshold for creating findings. If metric exceeds this threshold, a finding
	 * is created.
	 *
	 * @param threshold
	 *            the violation threshold
	 * @param color
	 *            the color to use for findings reporting items for this metric
	 */
	public void setFindingThreshold(int threshold, ETrafficLightColor color) {
		// Uses getMetricName as the message core, so the subclass must return its name even though
		// this runs outside analysis.
		thresholds.add(new ThresholdInfo(threshold, color, getMetricName()));
	}

	/**
	 * Sets threshold for creating findings. If metric exceeds this threshold, a finding
	 * is created.
	 *
	 * @param threshold
	 *            the violation threshold
	 * @param color
	 *            the color to use for findings reporting items for this metric
	 * @param messageCore
	 *            the part to use when constructing the message. Should be something like
	 *            "Method Length" or similar. The full message will then contain this
	 *            part.
	 */
	public void setFindingThreshold(int threshold, ETrafficLightColor color, String messageCore) {
		thresholds.add(new ThresholdInfo(threshold, color, messageCore));
	}

	/** Metric name for reports */
	protected abstract String getMetricName();

	/** Holds threshold information for a metric */
	private class ThresholdInfo {

		/** Threshold value */
		private final int threshold;

		/** Color for finding items */
		private final ETrafficLightColor color;

		/** Base message for reported findings */
		private final String messageCore;

		/** Ctor */
		public ThresholdInfo(int threshold, ETrafficLightColor color, String messageCore) {
			this.threshold = threshold;
			this.color = color;
			this.messageCore = messageCore;
		}

		/** Formats the message of the finding */
		private String formatMessage(int actualValue) {
			return "Violation of " + messageCore + " of " + threshold + ": " + actualValue;
		}

		/** Returns whether the value is a violation of the threshold */
		private boolean isViolation(int value) {
			if (aggregateMax()) {
				// The comparison is strict, so a value equal to the threshold is not a violation.
				// With min aggregation, a violation is a value below the threshold.
				return value > threshold;
			}
			return value < threshold;
		}
	}

	/**
	 * Analyzes the given element.
	 * 
	 * @throws SolmeRioException
	 *             if a problem occurs.
	 */
	private void analyzeElement(TokenElementInfo element) throws SolmeRioException {
		// All per-element state is reset here, because the analyzer instance is reused for every
		// element passed to analyze.
		hadValue = false;
		currentElement = element;
		currentOffsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		currentRawLineOffsetConverter = new LineOffsetConverter(element.getText());
		currentLineOffsetConverter = new LineOffsetConverter(element.getFilteredText());
		// Stays 0 if calculateMetrics reports nothing, and that 0 is what gets stored for the
		// element.
		currentAggregate = 0;
		calculateMetrics(element);
		// Adds one pair per analyzed element, even when the element was skipped or failed.
		// Analyzing the same path twice adds two pairs.
		metricValues.add(element.getUniformPath(), currentAggregate);
	}

	/**
	 * Analyzes a list of elements. Will populate the {@link #metricValues} and
	 * {@link #findings} data.
	 */
	public void analyze(Collection<TokenElementInfo> elements) throws SolmeRioException {
		for (TokenElementInfo element : elements) {
			analyzeElement(element);
		}
	}

	/** Returns the result values stored in a pair list */
	public PairList<String, Serializable> getMetricValues() {
		return metricValues;
	}

	/** Returns all analysis findings. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

	/** This is called for each {@link TokenElementInfo} analyzed. */
	protected abstract void calculateMetrics(TokenElementInfo element) throws SolmeRioException;

	/**
	 * Reports (i.e. adds to the aggregate of the current element and potentially creates
	 * a finding) the metric value for the current element.
	 * 
	 * @param location
	 *            the location to be reported; it is needed to pinpoint findings.
	 */
	protected final void reportMetricValue(int value, ElementLocation location) {
		// Every reported value goes into the aggregate, whether or not it produces a finding.
		aggregate(value);

		for (ThresholdInfo threshold : thresholds) {
			// Thresholds are checked in the order they were added, and only the first violated one
			// creates a finding. With max aggregation, add the highest threshold first so the most
			// severe color wins.
			if (threshold.isViolation(value)) {
				// create finding
				IndexFinding finding = new IndexFinding(getMetricName(),
						METRIC_VIOLATIONS_FINDING_CATEGORY, threshold.formatMessage(value), location);
				finding.setAssessment(threshold.color);
				finding.setProperty(VALUE_FINDING_PROPERTY, value);
				findings.add(location.getUniformPath(), finding);
				// break out of loop on first match: only one finding is reported!
				break;
			}
		}
	}

	/**
	 * Adds the new value to the aggregate.
	 */
	private void aggregate(double value) {
		if (hadValue) {
			if (aggregateMax()) {
				// The aggregate is kept as a double, although only int values are reported through
				// this class.
				currentAggregate = Math.max(value, currentAggregate);
			} else {
				currentAggregate = Math.min(value, currentAggregate);
			}
		} else {
			hadValue = true;
			// The first value replaces the 0 start value outright. Otherwise min aggregation would
			// never rise above 0.
			currentAggregate = value;
		}
	}

	/**
	 * Simplified version of {@link #reportMetricValue(int, ElementLocation)} for element
	 * level metrics.
	 */
	protected void reportMetricValue(int value) {
		// An element-level value uses the element's uniform path for both location arguments, so
		// the finding covers the whole element.
		reportMetricValue(value, new ElementLocation(currentElement.getUniformPath(),
				currentElement.getUniformPath()));
	}

	/**
	 * This indicates how metric aggregation works. If {@code true} only the maximum is
	 * stored, otherwise the minimum. The default is {@code true}.
	 */
	protected boolean aggregateMax() {
		return true;
	}

	/**
	 * Report method metric value for a region in the raw content (e.g. for reporting
	 * warnings).
	 * 
	 * @param value
	 *            the metric value
	 * @param firstToken
	 *            the first token that is part of the region
	 * @param lastToken
	 *            the last token that is part of the region
	 */
	protected void reportMetricValueForFilteredTokenRegion(int value, IToken firstToken,
			IToken lastToken) {
		// Token offsets refer to the filtered text and must be mapped back to raw offsets before
		// computing lines, because findings point into the raw content.
		int rawStartOffset = currentOffsetTransformer
				.getUnfilteredOffset(firstToken.getOffset());
		int rawEndOffset = currentOffsetTransformer.getUnfilteredOffset(lastToken.getEndOffset());

		// Lines are computed on the raw text so they match the raw offsets computed above.
		int rawStartLine = currentRawLineOffsetConverter.getLine(rawStartOffset);
		int rawEndLine = currentRawLineOffsetConverter.getLine(rawEndOffset);

		TextRegionLocation location = new TextRegionLocation(currentElement.getUniformPath(),
				currentElement.getUniformPath(), rawStartOffset, rawEndOffset, rawStartLine,
				rawEndLine);

		reportMetricValue(value, location);
	}
}
