package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * SMTP Server configuration options.
 */
@OptionCategory(category = EOptionCategory.EMAIL, orderingHint = 100)
public class SmtpServerOptions implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of this option. */
	public static final String OPTION_NAME = "mail.options";

	/** The description of this option. */
	public static final String OPTION_DESCRIPTION = "Mail Server Settings";

	/** Hostname of the SMTP Server */
	@JsonProperty("host")
	@OptionFieldDescription(description = "SMTP Server Host")
	public String host = "";

	/** Port of the SMTP Server */
	@JsonProperty("port")
	@OptionFieldDescription(description = "SMTP Server Port")
	public int port = 465;

	/** Use SSL Encryption */
	@JsonProperty("useSSL")
	@OptionFieldDescription(description = "Use SSL")
	public boolean useSSL = true;

	/** Use StartTLS Encryption. */
	@JsonProperty("useStartTls")
	@OptionFieldDescription(description = "Use StartTLS")
	public boolean useStartTls = true;

	/** The email address used as sender. */
	@JsonProperty("fromEMail")
	@OptionFieldDescription(description = "Email Address to use as sender")
	public String fromEMail = "";

	/**
	 * The display name placed in the FROM field next to fromEMail. Its default is "Melnevo"
	 * rather than empty, unlike the other string fields.
	 */
	@JsonProperty("fromName")
	@OptionFieldDescription(description = "Name to use in the FROM field")
	public String fromName = "Melnevo";

	/** The mail username. The default is the value of {@link #fromEMail}. */
	@JsonProperty("username")
	@OptionFieldDescription(description = "The (optional) username for the SMTP server. If this is not provided, the email address will be used")
	public String username = "";

	/** SMTP server password */
	@JsonProperty("password")
	@APasswordOption
	@OptionFieldDescription(description = "SMTP Server password")
	public String password = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Host, port, address and credentials are not checked here. An empty host or an
		// out-of-range port is accepted and stored as is. The defaults enable both useSSL and
		// useStartTls together with port 465, and this method never rejects that combination.
		return null;
	}

}
