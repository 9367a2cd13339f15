package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * A server option which determines the header and footer for mails that are
 * sent from Melnevo.
 */
@AOptionCategory(category = EOptionCategory.EMAIL, orderingHint = 500)
public class CustomMailOption implements IOption {

	private static final long serialVersionUID = 1L;
	/** Name of the option which is used in configuration files. */
	public static final String OPTION_NAME = "custom.mail.option";
	/** Description of the option for application UIs */
	public static final String OPTION_DESCRIPTION = "Custom Mail Templates";

	/** The HTML header that will be attached to the beginning of each e-mail */
	@JsonProperty("header")
	@AMultilineOption
	@AOptionFieldDescription(description = "The HTML header that will be appended to the beginning of each e-mail")
	public String header = "";

	/** The HTML footer that will be attached to the end of each e-mail */
	@JsonProperty("footer")
	@AMultilineOption
	@AOptionFieldDescription(description = "The HTML footer that will be appended to the end of each e-mail")
	public String footer = "";

	/**
	 * Returns null when both fragments pass, otherwise the first failure; the header is checked
	 * before the footer, so an invalid footer is reported only once the header is valid.
	 */
	@Override
	public String validate() {
		// Both fields start as empty strings, so an option that was never edited still goes
		// through the validator.
		if (!HTMLValidator.validate(header)) {
			return "The custom header contains invalid HTML code.";
		}

		if (!HTMLValidator.validate(footer)) {
			return "The custom footer contains invalid HTML code.";
		}

		return null;
	}
}
