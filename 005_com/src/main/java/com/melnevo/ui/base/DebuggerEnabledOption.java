package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Option whether UI debugging is enabled globally.
 */
public class DebuggerEnabledOption implements IOption {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "debugging.enabled";

	/** Description. */
	public static final String OPTION_DESCRIPTION = "UI debugging enabled.";

	/** Whether or not UI debugging is enabled. */
	@JsonProperty("enabled")
	@AOptionFieldDescription(description = "Whether UI debugging is enabled.")
	public boolean enabled = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Any boolean value is accepted, so validation never reports an error; the field defaults
		// to false.
		return null;
	}

}
