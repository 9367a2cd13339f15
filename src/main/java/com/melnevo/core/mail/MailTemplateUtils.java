/*
 * Builds and sends the HTML welcome mail for a new account. createWelcomeMailContent renders the
 * username, the initial password, and the optional server URL and admin contact into an HTML
 * string. sendWelcomeMail then hands that string to MailUtils, which loads the SMTP settings from
 * global storage and sends the mail only to the user's email address.
 */
package com.melnevo.core.mail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility functions for sending common mails, e.g. a welcome mail.
 */
public final class MailTemplateUtils {

	/**
	 * Send out a mail to a {@link User} of welcome to Melnevo.
	 */
	public static boolean sendWelcomeMail(User user, String password,
			SchemaAwareStorageSystem globalStorageSystem, ILogger logger, String melnevoServerUrl, String adminContact)
			throws StorageException {
		// The content is rendered before any mail setup, so it is built even when the SMTP options
		// turn out to be missing.
		String mailContent = createWelcomeMailContent(user, password, melnevoServerUrl, adminContact);

		try {
			MailUtils mailUtils = MailUtils.createMailUtils(globalStorageSystem);
			mailUtils.sendHtmlMail(Arrays.asList(user.getEmailAddress()), "Welcome to Melnevo - Your Login Data",
					mailContent, globalStorageSystem);
			// Also reached when mail notifications are switched off, because sendHtmlMail then
			// returns without sending or throwing.
			return true;
		} catch (MailUtils.MailException e) {
			// Missing SMTP options and send failures both arrive here as MailException and lead to
			// false. A StorageException is not caught and propagates to the caller.
			logger.error("Could not send mail: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Create the content for a welcome mail to a new user including his initial password.
	 */
	private static String createWelcomeMailContent(User user, String password, String melnevoServerUrl,
			String adminContact) {
		StringWriter mailContent = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(mailContent), null);

		writer.addClosedTextElement(EHTMLElement.H4, "Welcome to Melnevo");

		writer.openElement(EHTMLElement.P);
		writer.addText("Your Username: " + user.getUsername());
		writer.addClosedElement(EHTMLElement.BR);
		writer.addText("Your password: " + password);
		writer.closeElement(EHTMLElement.P);

		// A null or empty URL or contact drops its whole paragraph instead of printing a bare
		// label.
		if (!StringUtils.isEmpty(melnevoServerUrl)) {
			writer.addClosedTextElement(EHTMLElement.P, "Get started and log in here: " + melnevoServerUrl);
		}

		if (!StringUtils.isEmpty(adminContact)) {
			writer.addClosedTextElement(EHTMLElement.P, "Questions? We'll be happy to help: " + adminContact);
		}

		writer.openElement(EHTMLElement.P);
		writer.addText("We hope you enjoy using Melnevo!");
		writer.addClosedElement(EHTMLElement.BR);
		writer.addText("Your Melnevo Team");
		writer.closeElement(EHTMLElement.P);

		writer.close();
		return mailContent.toString();
	}
}
