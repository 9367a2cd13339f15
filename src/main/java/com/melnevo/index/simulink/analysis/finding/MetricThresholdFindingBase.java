package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class of the findings for models whose value of a Simulink metric exceeds a threshold. The
 * yellow and red thresholds are the analysis parameters <code>&lt;thresholds name&gt;-yellow</code>
 * and <code>&lt;thresholds name&gt;-red</code>; a value above the red threshold gives a red
 * finding, a value above only the yellow one a yellow finding. The finding is located at the
 * model and carries the value as its "Value" property.
 */
public abstract class MetricThresholdFindingBase extends SimulinkFindingAnalysisBase {

	/** Name of the finding property holding the metric value. */
	public static final String VALUE_PROPERTY = "Value";

	/** The metric whose value is checked. */
	private final SimulinkMetricAnalysisBase metric;

	/** The name of the thresholds among the analysis parameters. */
	private final String thresholdsName;

	/** The yellow threshold. */
	private double yellowThreshold;

	/** The red threshold. */
	private double redThreshold;

	/** Constructor. */
	protected MetricThresholdFindingBase(SimulinkMetricAnalysisBase metric, String thresholdsName) {
		this.metric = metric;
		this.thresholdsName = thresholdsName;
	}

	/** Reads the thresholds. */
	@Override
	public void initialize(Map<String, String> parameters) throws SolmeRioException {
		yellowThreshold = parseThreshold(parameters, thresholdsName + "-yellow");
		redThreshold = parseThreshold(parameters, thresholdsName + "-red");
	}

	/** Returns the threshold parameter with the given name. */
	private static double parseThreshold(Map<String, String> parameters, String name) throws SolmeRioException {
		String value = parameters.get(name);
		if (value == null) {
			throw new SolmeRioException("Missing Simulink analysis parameter " + name);
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Invalid Simulink analysis parameter " + name + ": " + value, e);
		}
	}

	/** Checks the metric value of the model against the thresholds. */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		double value = metric.calculateMetricValue(model);
		ETrafficLightColor color;
		double threshold;
		if (value > redThreshold) {
			color = ETrafficLightColor.RED;
			threshold = redThreshold;
		} else if (value > yellowThreshold) {
			color = ETrafficLightColor.YELLOW;
			threshold = yellowThreshold;
		} else {
			return;
		}

		String metricName = metric.getClass().getAnnotation(ASimulinkMetricAnalysis.class).name();
		IndexFinding finding = createFindingForBlock(model,
				"Violation of the " + metricName + " threshold of " + format(threshold) + ": " + format(value));
		finding.setAssessment(color);
		finding.setProperty(VALUE_PROPERTY, value);
	}

	/** Formats a value without fraction digits if it is whole. */
	private static String format(double value) {
		if (value == Math.rint(value)) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}
}
