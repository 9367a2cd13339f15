package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * Server option holding custom options for emails
 */
@OptionCategory(category = EOptionCategory.EMAIL, orderingHint = 500)
public class CustomMailOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of this option. */
	public static final String OPTION_NAME = "custom.mail.option";

	/** The description of this option. */
	public static final String OPTION_DESCRIPTION = "Custom Mail Templates";

	/** The HTML header code that will be appended to the beginning of the E-Mail. */
	@JsonProperty("header")
	@AMultilineOption
	@OptionFieldDescription(description = "The HTML header that will be appended to the beginning of each e-mail")
	public String header = "";

	/** The HTML footer code that will be appended to the end of the E-Mail. */
	@JsonProperty("footer")
	@AMultilineOption
	@OptionFieldDescription(description = "The HTML footer that will be appended to the end of each e-mail")
	public String footer = "";

	/**
	 * Specify how the options should be validated.
	 */
	@Override
	public String validate() {
		// Header and footer are checked independently, and the header is checked first, so when
		// both are invalid only the header message is reported. The user has to resubmit before
		// the footer error appears.
		if (!HTMLValidator.validate(header)) {
			return "The custom header contains invalid HTML code.";
		}
		// The defaults of "" are also passed through HTMLValidator, so an unchanged option is
		// accepted only if the validator accepts empty input.
		if (!HTMLValidator.validate(footer)) {
			return "The custom footer contains invalid HTML code.";
		}
		// A null return means the option is valid. Any non-null string is the error message shown
		// to the user.
		return null;
	}

}
