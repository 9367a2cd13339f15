package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Options for configuring credentials for an external service.
 * 
 */
public class AccountCredentialsOption implements IOption {

	/** Serialization Version UID */
	private static final long serialVersionUID = 1L;

	/** The name of the option */
	public static final String OPTION_NAME = "account.credentials";

	/** Description of the option */
	public static final String OPTION_DESCRIPTION = "Account Credentials";

	/** URL of external server */
	@AOptionFieldDescription(description = "The URL of the external server")
	@JsonProperty("url")
	public String url = "";

	/** User who should access the external server */
	@AOptionFieldDescription(description = "The username used for authentication (if required)")
	@JsonProperty("username")
	public String username = "";

	/** Password for the external server */
	@APasswordOption
	@AOptionFieldDescription(description = "The password used for authentication (if required)")
	@JsonProperty("password")
	public String password = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Returning null reports no validation error, as in validateScheduleOptions, so every
		// value is accepted, including the empty defaults.
		return null;
	}
}
