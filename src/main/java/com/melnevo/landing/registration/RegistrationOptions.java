package com.melnevo.landing.registration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Options for {@link RegistrationService}. */
@OptionCategory(category = EOptionCategory.REGISTRATION)
public class RegistrationOptions implements IOption {

	/**
	 * Stored and validated as a server option under OPTION_NAME.
	 */
	private static final long serialVersionUID = 1L;

	/** The option name. */
	public static final String OPTION_NAME = "registration.options";

	/** The option description. */
	public static final String OPTION_DESCRIPTION = "User Registration";

	/** Enable user registration */
	@JsonProperty("enabled")
	@AOptionFieldDescription(description = "Enable user registration")
	public boolean enabled = false;

	/** A comma separated list of group names to assign to the new users. */
	@JsonProperty("groups")
	@AOptionFieldDescription(description = "Assign new users to the following groups (comma separated)")
	public String groups = "";

	/** The MailChimp API Key to allow user sign up to the newsletter. */
	@JsonProperty("mailChimpApiKey")
	@AOptionFieldDescription(description = "MailChimp API Key used to subscribe users to the newsletter")
	public String mailChimpApiKey = "";

	@Override
	public String validate() {
		// Enabled registration requires a key because newsletter sign-up reads it; an empty key
		// passes while disabled.
		if (enabled && StringUtils.isEmpty(mailChimpApiKey)) {
			return "MailChimp API Key may not be null!";
		}
		return null;
	}

	/** Returns the groups configured via {@link #groups}. */
	public List<String> getGroups() {
		// Null or empty yields no groups instead of one empty name.
		if (StringUtils.isEmpty(groups)) {
			return CollectionUtils.emptyList();
		}

		// Splits on any run of commas and whitespace, so "a, b ,c" gives [a, b, c]; leading
		// whitespace still yields an empty first entry.
		return Arrays.asList(groups.split("[\\s,]+"));
	}

}
