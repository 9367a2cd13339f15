/*
 * Sends a test HTML mail to the calling user's own address and reports the outcome as readable
 * text. The checks run in a fixed order: permission, then the user's address, then whether an SMTP
 * host is configured, then whether mail notifications are switched on. Each failed check ends the
 * request early with a text result instead of an error. Only a mail failure during sending is
 * caught, logged and turned into text. A completed send returns the generic success result.
 */
package com.melnevo.service.mail;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;

import java.util.Collections;

import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Test whether mails can be send with the provided settings. */
@ASolmeRioService(id = "test-mail-settings", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service allows to test sending of e-mails. This will attempt to send an e-mail to the e-mail address of the current user and will provide details on any problems in the returned text.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A text describing success or problems.", description = "Requests the test mail to be sent.")
public class MailTestService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked first, before any mail setting is read or any mail is sent.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);

		String emailAddress = getUser().getEmailAddress();
		// A missing address ends the request with an explanatory text rather than an error, since
		// there would be no recipient for the test mail.
		if (StringUtils.isEmpty(emailAddress)) {
			return createTextResult("The e-mail address of the current user is not configured!");
		}
		// A minimal format check: any value containing an "@" passes. For example "a@b" is
		// accepted, while "admin" is rejected and echoed back in the message.
		if (!emailAddress.contains("@")) {
			return createTextResult("The e-mail address of the current user is invalid: " + emailAddress);
		}

		SmtpServerOptions mailOptions = MailUtils.getMailOptions(getGlobalStorageSystem());

		// The null check comes first so the host field is only read on an existing options object.
		// An options object whose host is empty still counts as not configured.
		if (mailOptions == null || StringUtils.isEmpty(mailOptions.host)) {
			return createTextResult("No mail server configured. Please configure the server in the Mail Server Settings.");
		}
		// Notification settings come from the server option index, separately from the SMTP
		// options. A fully configured server is still not used while mails are deactivated.
		MailNotificationOption notificationOption = MailUtils.getNotificationOption(
				IndexUtils.openServerOptionIndex(getGlobalStorageSystem()));
		if (!notificationOption.isMailsActivated) {
			return createTextResult("Warning: Mail notifications are disabled, no email can be sent. Check 'Mail Notification Settings'!");
		}

		// Built per request from the options just read, so the send uses the settings as stored
		// right now.
		MailUtils mailUtils = new MailUtils(mailOptions);
		try {

			// The recipient list holds exactly one entry, the current user's address. The storage
			// system is handed on to the send call.
			mailUtils.sendHtmlMail(Collections.singletonList(emailAddress), "Melnevo Test Mail", "If you received this e-mail, <b>Melnevo's</b> mail support is configured correctly.", getGlobalStorageSystem());

			return createSuccessResult();
		} catch (MailUtils.MailException e) {
			getLogger().error(e);
			return createTextResult("Sending of e-mail failed: " + e.toString());
		}
	}

}
