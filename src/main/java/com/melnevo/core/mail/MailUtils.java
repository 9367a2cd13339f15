package com.melnevo.core.mail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Util class for sending mails with the mail options from the server global index.
 */
public class MailUtils {

	/** Timeout for the mail service in milliseconds. */
	private static final int TIMEOUT_MILLIS = 30000;

	private final Session session;
	private final SmtpServerOptions mailOptions;

	/** Creates an instance of the mail utils with the mail options. */
	public MailUtils(SmtpServerOptions mailOptions) {
		this.mailOptions = mailOptions;
		// The session is built once from the options, so later edits to the option object do not
		// change the properties already read.
		this.session = createSession(mailOptions);
	}

	/** Creates an active mail session. */
	private static Session createSession(SmtpServerOptions mailOptions) {
		Properties properties = createProperties(mailOptions);
		// The authenticator is called only when mail.smtp.auth is true, which requires a non-empty
		// password.
		return Session.getInstance(properties, new Authenticator() {

			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				String username = mailOptions.username;
				// An empty username falls back to the sender address for login.
				if (StringUtils.isEmpty(username)) {
					username = mailOptions.fromEMail;
				}
				return new PasswordAuthentication(username, mailOptions.password);
			}
		});
	}

	/**
	 * Creates the properties used to construct the session to send mail.
	 */
	private static Properties createProperties(SmtpServerOptions options) {
		Properties properties = new Properties();
		properties.put("mail.transport.protocol", "smtp");
		// With SSL the socket is encrypted from the start on the same port; the fallback is
		// disabled so a failed SSL connection never drops to plain SMTP.
		if (options.useSSL) {
			properties.put("mail.smtp.socketFactory.port", Integer.toString(options.port));
			properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			properties.put("mail.smtp.socketFactory.fallback", "false");
			properties.put("mail.smtp.ssl.checkserveridentity", "true");
		}

		properties.put("mail.smtp.host", options.host);
		properties.put("mail.smtp.port", Integer.toString(options.port));
		// StartTLS is set independently of SSL, so both can be enabled at once; both default to
		// true.
		properties.put("mail.smtp.starttls.enable", Boolean.toString(options.useStartTls));

		// This option is true if a (non-empty) user password has been set.
		// Otherwise, authentication is disabled.
		boolean useAuthentication = !StringUtils.isEmpty(options.password);
		properties.put("mail.smtp.auth", Boolean.toString(useAuthentication));

		// Without timeouts a server that never answers could block the sending thread
		// indefinitely.
		configureTimeouts(properties);

		return properties;
	}

	/**
	 * Sets timeout options for the mail service.
	 */
	private static void configureTimeouts(Properties properties) {
		// Socket I/O timeout value in milliseconds.
		properties.put("mail.smtp.timeout", TIMEOUT_MILLIS);
		// The smtps keys cover sessions that use the smtps protocol instead of smtp.
		properties.put("mail.smtps.timeout", TIMEOUT_MILLIS);
		// Socket connection timeout value in milliseconds.
		properties.put("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
		properties.put("mail.smtps.connectiontimeout", TIMEOUT_MILLIS);
	}

	/** Creates the mail message with the given subject for the given receiver. */
	private Message prepareMessage(Collection<String> recipients, String subject)
			throws MessagingException, UnsupportedEncodingException, AddressException {
		Message message = new MimeMessage(session);
		message.setFrom(new InternetAddress(mailOptions.fromEMail, mailOptions.fromName));

		List<InternetAddress> toAddresses = new ArrayList<>();
		// An empty collection yields a message with no TO recipients; a malformed address throws
		// AddressException before anything is sent.
		for (String recipient : recipients) {
			toAddresses.add(new InternetAddress(recipient));
		}
		message.setRecipients(Message.RecipientType.TO,
				CollectionUtils.toArray(toAddresses, InternetAddress.class));

		message.setSubject(subject);
		message.setSentDate(new Date());

		return message;
	}

	/**
	 * Sends a mail to all recipients if mails are activated, see also
	 * {@link MailNotificationOption}.
	 *
	 * @param content
	 *            the content will be sent as HTML mail.
	 * @throws MailException
	 *             if the mail could not be sent successfully.
	 */
	public void sendHtmlMail(Collection<String> recipients, String subject, String content,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, MailException {
		// Delivery depends on the stored flag, so a caller cannot force sending while
		// notifications are disabled.
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		MailNotificationOption mailNotificationOption = getNotificationOption(serverOptionIndex);

		if (!mailNotificationOption.isMailsActivated) {
			// Mail notifications are deactivated
			return;
		}

		CustomMailOption customMailOption = getCustomMailOption(globalStorageSystem);
		// Without a custom option the content is sent unchanged, without the surrounding div
		// wrappers.
		if (customMailOption != null) {
			content = extendMailContentWithHeaderAndFooter(customMailOption, content);
		}

		sendHtmlMail(recipients, subject, content);
	}

	/** Returns {@link MailNotificationOption} registered for the server. */
	public static MailNotificationOption getNotificationOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(
				MailNotificationOption.OPTION_NAME, MailNotificationOption.class, serverOptionIndex);
	}

	/** Returns custom {@link CustomMailOption} registered for the server. */
	private static CustomMailOption getCustomMailOption(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		return ServerOptionRegistry.getInstance().getServerOption(
				CustomMailOption.OPTION_NAME, CustomMailOption.class, serverOptionIndex);
	}

	/** Extends the given mail content with an optional header and/or a footer. */
	private static String extendMailContentWithHeaderAndFooter(CustomMailOption customMailOption, String mailContent) {
		StringWriter extendedContent = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(extendedContent), null);

		// Order is header, body, footer; each non-empty part is wrapped in its own div.
		appendTextNotEmpty(writer, customMailOption.header);
		appendTextNotEmpty(writer, mailContent);
		appendTextNotEmpty(writer, customMailOption.footer);

		writer.close();
		return extendedContent.toString();
	}

	/** Appends text to the HTML writer if the text is not empty. */
	private static void appendTextNotEmpty(HTMLWriter writer, String string) {
		if (!StringUtils.isEmpty(string)) {
			writer.openElement(EHTMLElement.DIV);
			// Inserted raw with no escaping, so header and footer HTML reach the mail exactly as
			// validated by CustomMailOption.
			writer.addRawString(string);
			writer.closeElement(EHTMLElement.DIV);
		}
	}

	/**
	 * Sends a mail to all recipients.
	 *
	 * @param html
	 *            the content will be sent as HTML mail.
	 * @throws MailException
	 *             if the mail could not be sent successfully.
	 */
	private void sendHtmlMail(Collection<String> recipients, String subject, String html) throws MailException {
		try {
			Message message = prepareMessage(recipients, subject);

			// build plain text part
			MimeBodyPart text = new MimeBodyPart();
			// The plain-text part is derived from the same HTML, so both alternatives always carry
			// the same content.
			String plainText = htmlToText(html);
			text.setText(plainText, FileSystemUtils.UTF8_ENCODING, "plain");

			// build HTML part
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setText(html, FileSystemUtils.UTF8_ENCODING, "html");

			// put all parts together
			Multipart multiPart = new MimeMultipart("alternative");
			multiPart.addBodyPart(text);
			multiPart.addBodyPart(htmlPart);
			message.setContent(multiPart);

			Transport.send(message);
		} catch (MessagingException | UnsupportedEncodingException e) {
			throw new MailException("Error sending mail with subject: '" + subject + "' to recipients '" + recipients
					+ "': "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Convert HTML to plain text.
	 * This method only does a pretty crude job of the conversion, since it
	 * does only remove HTML tags and does not do anything more sophisticated.
	 */
	static String htmlToText(String html) {
		// replace break line
		html = html.replaceAll("(?i)<br.*?>", StringUtils.LINE_SEPARATOR);
		// place URLs in square brackets after the link text
		html = html.replaceAll("(?i)<a\\s.*?href=\"(.*?)\".*?>(.*?)</a>", "$2 [$1]");
		// remove html tags
		html = html.replaceAll("<.*?>", "");
		// Example: "<p>See <a href=\"x\">docs</a><br/>end</p>" becomes "See docs [x]", a line
		// separator, then "end". HTML entities are left as they are.
		return html;
	}

	/**
	 * Extracts the SMTP server options from the global storage.
	 */
	public static SmtpServerOptions getMailOptions(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		// May return null when no SMTP option is stored; createMailUtils rejects that case.
		return ServerOptionRegistry.getInstance().getOption("server", SmtpServerOptions.OPTION_NAME, null,
				SmtpServerOptions.class, optionIndex);
	}

	/**
	 * An exception thrown in case the mail utils could not be created.
	 */
	public static class MailException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Constructor */
		public MailException(String message, Throwable cause) {
			super(message, cause);
		}

		/** Constructor */
		public MailException(String message) {
			super(message);
		}
	}

	/** Creates an instance of the mail utils. */
	public static MailUtils createMailUtils(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, MailException {
		SmtpServerOptions smtpServerOptions = getMailOptions(globalStorageSystem);
		// Failing here keeps any MailUtils from being built without a host, port and sender.
		if (smtpServerOptions == null) {
			throw new MailException("SMTP server options are not defined.");
		}
		return new MailUtils(smtpServerOptions);
	}

}
