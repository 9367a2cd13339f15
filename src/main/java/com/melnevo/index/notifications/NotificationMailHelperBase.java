package com.melnevo.index.notifications;

import com.melnevo.core.options.BaseUrlOption;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Base class for helpers that generate HTML content for the notification mail.
 */
public abstract class NotificationMailHelperBase {

	/** The notification context. */
	protected final NotificationContext notificationContext;

	/** Link to the commit in the Melnevo UI. */
	protected final String revisionLink;

	/**
	 * Constructor.
	 * 
	 * @throws StorageException
	 *             if anything goes wrong reading from the storage.
	 */
	public NotificationMailHelperBase(NotificationContext notificationContext) throws StorageException {
		this.notificationContext = notificationContext;
		// Computed once at construction. It is null when no base URL is configured, and every use
		// of it must handle that case.
		revisionLink = buildRevisionLink();
	}

	/** Writes commit information as required by all notifications. */
	protected void appendCommitInformation(HTMLWriter writer) {
		RepositoryLogEntry logEntry = notificationContext.getRepositoryLogEntry();
		writer.openElement(EHTMLElement.P);
		writer.addText("Commit ");
		// Without a base URL, appendLink writes the revision as plain text instead of a link.
		appendLink(writer, revisionLink, logEntry.getRevision());
		writer.addText(" matched your notification settings.");
		writer.closeElement(EHTMLElement.P);
		appendCommitInformationBody(writer);
	}

	/**
	 * Writes a bulleted list of related information from the commit
	 * information.
	 */
	protected void appendCommitInformationBody(HTMLWriter writer) {
		RepositoryLogEntry logEntry = notificationContext.getRepositoryLogEntry();

		writer.openElement(EHTMLElement.UL);
		writer.addClosedTextElement(EHTMLElement.LI, "Message: " + logEntry.getMessage());
		writer.addClosedTextElement(EHTMLElement.LI, "Author: " + logEntry.getAuthor());
		writer.addClosedTextElement(EHTMLElement.LI, "Project: " + notificationContext.getProjectName());
		writer.addClosedTextElement(EHTMLElement.LI,
				"Branch: " + notificationContext.getCommit().getBranchName());
		writer.addClosedTextElement(EHTMLElement.LI, getChangedFilesDescription(logEntry));
		writer.closeElement(EHTMLElement.UL);
	}

	/**
	 * Writes HTML text pointing the user to Melnevo to see the message there.
	 */
	protected void appendViewCommitInMelnevoText(HTMLWriter writer) {
		// Without a base URL the whole sentence is left out, rather than showing an unlinked
		// "here".
		if (revisionLink == null) {
			return;
		}

		writer.addText("Click ");
		appendLink(writer, revisionLink, "here");
		writer.addText(" to view the commit in Melnevo.");
	}

	/**
	 * Appends a link if the url is given, or text instead
	 * 
	 * @param writer
	 *            The writer to write to.
	 * @param link
	 *            The location of the linked ressource or <code>null</code>.
	 * @param linkText
	 *            The text to display for the link.
	 */
	protected static void appendLink(HTMLWriter writer, String link, String linkText) {
		if (link == null) {
			writer.addText(linkText);
		} else {
			writer.addClosedTextElement(EHTMLElement.A, linkText,
					new Object[] { EHTMLAttribute.HREF, link });
		}
	}

	/**
	 * Returns a description of the files that were changed in the commit. The
	 * format is for example
	 * "Files: 2 added, 17 changed, 5 deleted". If only one change type
	 * is present only this is mentioned.
	 */
	private static String getChangedFilesDescription(RepositoryLogEntry logEntry) {
		// Zero counts are skipped, and the separator is only added after a printed part. Example:
		// 2 added, 0 changed, 5 deleted gives "Files: 2 added, 5 deleted". If all counts are zero,
		// only "Files: " remains.
		StringBuilder files = new StringBuilder("Files: ");
		String separator = "";
		if (logEntry.getNumAddedFiles() > 0) {
			files.append(separator + logEntry.getNumAddedFiles() + " added");
			separator = ", ";
		}
		if (logEntry.getNumChangedFiles() > 0) {
			files.append(separator + logEntry.getNumChangedFiles() + " changed");
			separator = ", ";
		}
		if (logEntry.getNumDeletedFiles() > 0) {
			files.append(separator + logEntry.getNumDeletedFiles() + " deleted");
		}
		return files.toString();
	}

	/**
	 * Builds the link to the activity page in the Melnevo UI based on the
	 * scheduling commit of the notification.
	 * 
	 * @return the link or <code>null</code> if no base url is configured in
	 *         Melnevo.
	 * @throws StorageException
	 *             if anything goes wrong reading from the storage.
	 */
	private String buildRevisionLink() throws StorageException {
		String baseUrl = getBaseURL();
		if (baseUrl != null) {
			// No separator is inserted, so the base URL must end with "/". The commit is encoded
			// in the service-call format after "?t=".
			return baseUrl + "activity.html#details/" + notificationContext.getProjectAlias() + "/?t="
					+ notificationContext.getCommit().toServiceCallFormat();
		}

		return null;
	}

	/**
	 * Returns the melnevo url.
	 * 
	 * @throws StorageException
	 *             if anything goes wrong reading from the storage.
	 */
	protected String getBaseURL() throws StorageException {
		return BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());
	}
}
