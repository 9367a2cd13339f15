package com.melnevo.ui.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Config options for test coverage, like highlighting in code perspective */
@ExportToJavaScript
public class TestCoverageVisibilityOption implements IOption {

	/**
	 * Bumping this breaks deserialization of option values stored under the old version.
	 */
	private static final long serialVersionUID = 1;

	/** The name of this option */
	public static final String OPTION_NAME = "testcoverage.visibility";

	/** A description of this option */
	public static final String OPTION_DESCRIPTION = "Test coverage highlighting";

	/** Show test coverage highlighting in the code perspective */
	@JsonProperty("showTestCoverage")
	@OptionFieldDescription(description = "Show test coverage highlighting in the code perspective")
	public boolean showTestCoverage = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// A boolean has no invalid value, so nothing is checked.
		return null;
	}

}
