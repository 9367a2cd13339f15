package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * An option for the SSH Private Key used to access a Git remote repository.
 */
@OptionCategory(category = EOptionCategory.GIT, orderingHint = 2000)
public class GitPrivateKeyOption implements IOption {

	/** Serial version UID for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the option that can be referenced in configuration. */
	public static final String OPTION_NAME = "git.privatekey";

	/** The description of the options that will be shown to the end user. */
	public static final String OPTION_DESCRIPTION = "Git Private Key";

	/** The private key that is used to connect to the Git server. */
	@JsonProperty("privateKey")
	@AMultilineOption
	@OptionFieldDescription(description = "The private key used to connect to the Git server")
	public String privateKey = "";

	/** Validates the option; always returns null as there is nothing to check. */
	@Override
	public String validate() {
		// Null signals that validation passed, so any key text, even an empty one, is accepted.
		return null;
	}
}
