package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * SMTP server settings for Melnevo.
 */
@AOptionCategory(category = EOptionCategory.EMAIL, orderingHint = 100)
public class SmtpServerOptions implements IOption {
	/**
	 * Defaults target implicit SSL on port 465 with StartTLS also on and no authentication,
	 * because the password starts empty.
	 */
	private static final long serialVersionUID = 1L;
	/** Name of the option which is used in configuration files. */
	public static final String OPTION_NAME = "mail.options";
	/** Description of the option for application UIs */
	public static final String OPTION_DESCRIPTION = "Mail Server Settings";

	/** Host of the SMTP server. */
	@JsonProperty("host")
	@AOptionFieldDescription(description = "SMTP Server Host")
	public String host = "";

	/** Port of the SMTP server. */
	@JsonProperty("port")
	@AOptionFieldDescription(description = "SMTP Server Port")
	public int port = 465;

	/** Flag which determines whether the SMTP server uses SSL. */
	@JsonProperty("useSSL")
	@AOptionFieldDescription(description = "Use SSL")
	public boolean useSSL = true;

	/** Flag which determines whether the SMTP server uses StartTLS. */
	@JsonProperty("useStartTls")
	@AOptionFieldDescription(description = "Use StartTLS")
	public boolean useStartTls = true;

	/** Email address which is used as the 'from' of the email. */
	@JsonProperty("fromEMail")
	@AOptionFieldDescription(description = "Email Address to use as sender")
	public String fromEMail = "";

	/** Name which is used in 'From' field of the mail. */
	@JsonProperty("fromName")
	@AOptionFieldDescription(description = "Name to use in the FROM field")
	public String fromName = "Melnevo";

	/**
	 * Username which is used to authenticate against the SMTP server. If this is not
	 * set the email address will be used as user name (also in this class).
	 */
	@JsonProperty("username")
	@AOptionFieldDescription(description = "The (optional) username for the SMTP server. If this is not provided, the email address will be used")
	public String username = "";

	/** Password used to authenticate against the SMTP server. */
	@JsonProperty("password")
	@APasswordOption
	@AOptionFieldDescription(description = "SMTP Server password")
	public String password = "";

	/**
	 * Returns null on every call, so an empty host or sender address is accepted here and only
	 * fails when a mail is sent.
	 */
	@Override
	public String validate() {
		// Null signals that the option is valid.
		return null;
	}
}
