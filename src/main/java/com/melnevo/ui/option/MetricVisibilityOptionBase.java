package com.melnevo.ui.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Stores which metrics are hidden by the user */
@ExportToJavaScript
public abstract class MetricVisibilityOptionBase implements IOption {
	/**
	 * Shared by all subclasses; bumping it breaks deserialization of every stored visibility
	 * option.
	 */
	private static final long serialVersionUID = 1;

	/** The names of the metrics to be hidden, separated by comma */
	@JsonProperty("hiddenMetrics")
	@OptionFieldDescription(description = "The names of the metrics to be hidden, separated by comma")
	public String hiddenMetrics = null;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// The comma-separated list is not checked here; null means no metric is hidden.
		return null;
	}
}
