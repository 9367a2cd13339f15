package com.melnevo.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * A project-dependent option to control baselining of findings
 */
public class FindingsBaseliningOption implements IOption {

	/** Serial UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the project option. */
	public static final String OPTION_NAME = "findings.baselining";

	/** The description of the project option. */
	public static final String OPTION_DESCRIPTION = "Findings baselining";

	/** The baseline token style. */
	@JsonProperty("baselineUrlToken")
	@OptionFieldDescription(description = "The baseline token (e.g. timespan-30) to be used for filtering findings. " +
			"Can be <code>null</code>")
	public String baselineUrlToken = null;

	/** Whether we want to include findings in changed code. */
	@JsonProperty("includeFindingsInChangedCode")
	@OptionFieldDescription(description = "Also display findings in code changed since the baseline.")
	public boolean includeFindingsInChangedCode = false;

	/** Validates the option. Always valid. */
	public String validate() {
		// Both fields accept any value, including a null baseline token, so validation never
		// reports an error. Null here means the option is valid.
		return null;
	}
}
