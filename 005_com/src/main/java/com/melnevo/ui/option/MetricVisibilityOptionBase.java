package com.melnevo.ui.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Option to save the visibility of metrics.
 */
@ExportToJavaScript
public abstract class MetricVisibilityOptionBase implements IOption {
	/** version id. */
	private static final long serialVersionUID = 1L;

	/** The names of the metrics to be hidden, separated by comma */
	@JsonProperty("hiddenMetrics")
	@AOptionFieldDescription(description = "The names of the metrics to be hidden, separated by comma")
	public String hiddenMetrics = null;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Always returns null, so any hiddenMetrics value is accepted; subclasses inherit this
		// unless they override validate.
		return null;
	}
}
