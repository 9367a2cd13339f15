package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * A server option which activates email notifications.
 */
@AOptionCategory(category = EOptionCategory.EMAIL, orderingHint = 50)
public class MailNotificationOption implements IOption {

	private static final long serialVersionUID = 1L;
	/** Name of the option which is used in configuration files. */
	public static final String OPTION_NAME = "mail.notification.option";
	/** Description of the option for application UIs */
	public static final String OPTION_DESCRIPTION = "Mail Notification Settings";

	/** A flag which indicates whether email notifications will be sent or not. */
	@JsonProperty("isMailsActivated")
	@AOptionFieldDescription(description = "Activate E-Mail notifications.")
	public boolean isMailsActivated = false;

	/**
	 * Returns null on every call; a single on/off flag has no invalid value to reject.
	 */
	@Override
	public String validate() {
		// Null signals that the option is valid.
		return null;
	}

}
