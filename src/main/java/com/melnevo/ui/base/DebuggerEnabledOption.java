package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * Option that switches UI debugging on or off; it is stored as a server option and is off unless
 * set.
 */
public class DebuggerEnabledOption implements IOption {

	/**
	 * Bumping this breaks deserialization of option values stored under the old version.
	 */
	private static final long serialVersionUID = 1;

	/** Name of UI debugger option */
	public static final String OPTION_NAME = "debugging.enabled";

	/** Description of UI debugger option */
	public static final String OPTION_DESCRIPTION = "UI debugging enabled.";

	/** Whether UI debugging is enabled. */
	@JsonProperty("enabled")
	@OptionFieldDescription(description = "Whether UI debugging is enabled.")
	public boolean enabled = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// No validation required.
		return null;
	}
}
