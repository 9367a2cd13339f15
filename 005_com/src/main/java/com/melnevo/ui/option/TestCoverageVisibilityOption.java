package com.melnevo.ui.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Option to store the state of the test coverage visibility */
@ExportToJavaScript
public class TestCoverageVisibilityOption implements IOption {
	/** version id. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "testcoverage.visibility";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "Test coverage highlighting";

	/** Show test coverage highlighting in the code perspective */
	@JsonProperty("showTestCoverage")
	@AOptionFieldDescription(description = "Show test coverage highlighting in the code perspective")
	public boolean showTestCoverage = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Always returns null; a boolean field has no invalid value to reject, and the default
		// false keeps highlighting off.
		return null;
	}
}
