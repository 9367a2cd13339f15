package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * Server options for activate or deactivate e-mail notifications.
 */
@OptionCategory(category = EOptionCategory.EMAIL, orderingHint = 50)
public class MailNotificationOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of this option. */
	public static final String OPTION_NAME = "mail.notification.option";

	/** The description of this option. */
	public static final String OPTION_DESCRIPTION = "Mail Notification Settings";

	/** Activate and deactivate email notifications */
	@JsonProperty("isMailsActivated")
	@OptionFieldDescription(description = "Activate E-Mail notifications.")
	public boolean isMailsActivated = false;

	/**
	 * Either boolean value is valid, so there is nothing to check and this always reports success.
	 */
	@Override
	public String validate() {
		// A null return means the option passes validation.
		return null;
	}

}
