/*
 * Builds the subject and HTML body of a findings notification mail for the context's commit. The
 * constructor loads that commit's finding churn list and commit alerts from project indexes, and
 * either may be null. It then derives the activated triggers once, and `buildSubject`,
 * `buildMailContent` and the getters all read these fields. The body holds the commit information,
 * a list describing each activated trigger, and then one block per trigger. Each block is cut
 * after ten items and ends with a "..." link to the revision.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationMailHelperBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.EnumSet;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Helper class that is used to build the mail content.
 */
public class FindingsNotificationMailHelper extends NotificationMailHelperBase {

	/** Maximum number of items displayed per activated notification trigger */
	private static final int MAX_ITEMS_PER_ACTIVATED_TRIGGER = 10;

	/** Tracked findings associated with the findings churn of the scheduling commit */
	private final FindingChurnList findingChurnList;

	/** Alerts for the scheduling commit */
	private final CommitAlerts commitAlerts;

	/** Activated notification triggers */
	private final EnumSet<EFindingsNotificationTrigger> activatedTriggers;

	/** Constructor */
	public FindingsNotificationMailHelper(NotificationContext notificationContext) throws StorageException {
		// The base helper must be set up first: `appendCommitInformation` and `revisionLink`, used
		// later, are not declared in this class.
		super(notificationContext);

		FindingChurnListIndex findingChurnListIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(FindingChurnListIndex.class, null);
		// May be null; every later use of `findingChurnList` checks for that.
		findingChurnList = findingChurnListIndex.getEntry(notificationContext.getCommit());
		CommitAlertIndex commitAlertIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(CommitAlertIndex.class, null);
		commitAlerts = commitAlertIndex.getEntry(notificationContext.getCommit());
		// Must run after both fields above are assigned, since it reads them.
		activatedTriggers = determineActivatedNotificationTriggers();
	}

	/** Builds the subject of the notification mail. */
	public String buildSubject(String projectName, String ruleName, String revisionNumber) {
		StringBuilder subject = new StringBuilder();
		// Example: rule "Daily", revision "42", project "core", with 2 alerts, 3 added and 1
		// removed finding gives "Daily for commit 42 (core): alerts: 2; added findings: 3; fixed:
		// 1".
		subject.append(ruleName + " for commit " + revisionNumber + " (" + projectName + ")");
		// The first count follows a colon and every later count follows a semicolon; when there
		// are no counts at all, the subject ends after the project name.
		String separator = ":";
		if (commitAlerts != null && commitAlerts.getAlertCount() > 0) {
			subject.append(separator + " alerts: " + commitAlerts.getAlertCount());
			separator = ";";
		}
		if (findingChurnList != null) {
			Collection<TrackedFinding> addedFindings = findingChurnList.getAddedFindings();
			if (!addedFindings.isEmpty()) {
				subject.append(separator + " added findings: " + addedFindings.size());
				separator = ";";
			}
			Collection<TrackedFinding> findingsInChangedCode = findingChurnList.getFindingsInChangedCode();
			if (!findingsInChangedCode.isEmpty()) {
				// Findings in changed code are labelled "unfixed" in the subject.
				subject.append(separator + " unfixed: " + findingsInChangedCode.size());
				separator = ";";
			}
			Collection<TrackedFinding> removedFindings = findingChurnList.getRemovedFindings();
			if (!removedFindings.isEmpty()) {
				// Removed findings appear only in the subject as "fixed"; no trigger or body block
				// covers them.
				subject.append(separator + " fixed: " + removedFindings.size());
			}
		}
		return subject.toString();
	}

	/** Builds the HTML content of the mail. */
	public String buildMailContent(String findingsLinkBase) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), null);
		appendCommitInformation(writer);
		appendActivatedTriggers(writer, activatedTriggers);
		// An `EnumSet` iterates in enum declaration order, so block order follows
		// `EFindingsNotificationTrigger`, not the order in which triggers were added.
		for (EFindingsNotificationTrigger trigger : activatedTriggers) {
			appendActivatedTriggerBlock(writer, trigger, findingsLinkBase);
		}
		// Closing the writer lets its output reach the `StringWriter` before the string is read.
		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Appends all activated triggers with a short description to the HTML content.
	 */
	private static void appendActivatedTriggers(HTMLWriter writer,
			EnumSet<EFindingsNotificationTrigger> activatedTriggers) {
		// With no activated triggers, the whole paragraph and list are left out.
		if (!activatedTriggers.isEmpty()) {
			writer.addClosedTextElement(EHTMLElement.P, "The following conditions were met: ");
			writer.openElement(EHTMLElement.UL);
			for (EFindingsNotificationTrigger trigger : activatedTriggers) {
				writer.openElement(EHTMLElement.LI);
				writer.addClosedTextElement(EHTMLElement.B, trigger.getLongDescription());
				writer.closeElement(EHTMLElement.LI);
			}
			writer.closeElement(EHTMLElement.UL);
		}
	}

	/**
	 * Appends the specified activated trigger block to the HTML content. This is, for example, the list of all findings introduced in
	 * the current commit.
	 */
	private void appendActivatedTriggerBlock(HTMLWriter writer, EFindingsNotificationTrigger trigger,
			String findingsLinkBase) {
		// The trigger picks its data source. A trigger whose source is null, or any trigger not
		// named here, writes no block.
		if (findingChurnList != null && trigger.equals(EFindingsNotificationTrigger.ADDED_FINDINGS)) {
			appendFindingChurnsBlock(writer, trigger, findingChurnList.getAddedFindings(), findingsLinkBase);
		} else if (findingChurnList != null && trigger.equals(EFindingsNotificationTrigger.FINDINGS_IN_CHANGED_CODE)) {
			appendFindingChurnsBlock(writer, trigger, findingChurnList.getFindingsInChangedCode(), findingsLinkBase);
		} else if (commitAlerts != null && trigger.equals(EFindingsNotificationTrigger.COMMIT_ALERTS)) {
			appendCommitAlertsBlock(writer, trigger, commitAlerts.getCommitAlerts());
		}
	}

	/**
	 * Appends a list of {@link TrackedFinding}s to the HTML content.
	 */
	private void appendFindingChurnsBlock(HTMLWriter writer, EFindingsNotificationTrigger activatedTrigger,
			UnmodifiableCollection<TrackedFinding> findings, String findingDetailsLinkBase) {
		// An empty collection writes no heading and no empty list.
		if (findings.isEmpty()) {
			return;
		}

		writer.addClosedTextElement(EHTMLElement.P, "All " + activatedTrigger.getShortDescription() + ": ");
		writer.openElement(EHTMLElement.UL);
		int count = 0;
		for (TrackedFinding trackedFinding : findings) {

			writer.openElement(EHTMLElement.LI);
			appendTrackedFinding(writer, trackedFinding, findingDetailsLinkBase);
			writer.closeElement(EHTMLElement.LI);
			count++;

			// The limit is checked after an item is written, so at most ten findings appear,
			// followed by a "..." item linking to the revision. With exactly ten findings, the
			// "..." item is still added.
			if (count >= MAX_ITEMS_PER_ACTIVATED_TRIGGER) {
				writer.openElement(EHTMLElement.LI);
				appendLink(writer, revisionLink, "...");
				writer.closeElement(EHTMLElement.LI);
				break;
			}
		}
		writer.closeElement(EHTMLElement.UL);
	}

	/** Appends an alert to the HTML content */
	private void appendCommitAlertsBlock(HTMLWriter writer, EFindingsNotificationTrigger activatedTrigger,
			UnmodifiableList<CommitAlert> alerts) {
		if (alerts.isEmpty()) {
			return;
		}

		writer.addClosedTextElement(EHTMLElement.P, "All " + activatedTrigger.getShortDescription() + ": ");
		writer.openElement(EHTMLElement.UL);
		int count = 0;
		for (CommitAlert alert : alerts) {

			writer.openElement(EHTMLElement.LI);
			// Alerts are shown as plain message text, without a link.
			writer.addText(alert.getMessage());
			writer.closeElement(EHTMLElement.LI);
			count++;

			if (count >= MAX_ITEMS_PER_ACTIVATED_TRIGGER) {
				writer.openElement(EHTMLElement.LI);
				appendLink(writer, revisionLink, "...");
				writer.closeElement(EHTMLElement.LI);
				break;
			}
		}
		writer.closeElement(EHTMLElement.UL);
	}

	/** Appends a tracked finding to the HTML content */
	private void appendTrackedFinding(HTMLWriter writer, TrackedFinding trackedFinding, String urlBase) {
		// Without a link base, the finding message is written as plain text.
		if (urlBase != null) {
			StringBuilder linkTextBuilder = new StringBuilder();
			linkTextBuilder.append(urlBase);
			linkTextBuilder.append(trackedFinding.getId());
			// The link is the base, then the finding id, then "&t=" and the commit in service-call
			// format. The base therefore has to end where the id belongs in the query.
			linkTextBuilder.append("&t=" + this.notificationContext.getCommit().toServiceCallFormat());
			appendLink(writer, linkTextBuilder.toString(), trackedFinding.getMessage());
		} else {
			writer.addText(trackedFinding.getMessage());
		}
		// The location follows the message whether or not it is linked.
		writer.addText(": " + trackedFinding.getLocationString());
	}

	/** Determines all activated triggers based on the {@link FindingChurnList} and {@link CommitAlert} of the current commit */
	private EnumSet<EFindingsNotificationTrigger> determineActivatedNotificationTriggers() {
		// Alerts activate on a positive count, and added and changed-code findings activate on
		// non-empty collections. Removed findings never activate a trigger.
		EnumSet<EFindingsNotificationTrigger> activatedTriggers = EnumSet.noneOf(EFindingsNotificationTrigger.class);
		if (commitAlerts != null && commitAlerts.getAlertCount() > 0) {
			activatedTriggers.add(EFindingsNotificationTrigger.COMMIT_ALERTS);
		}
		if (findingChurnList != null) {
			if (!findingChurnList.getAddedFindings().isEmpty()) {
				activatedTriggers.add(EFindingsNotificationTrigger.ADDED_FINDINGS);
			}
			if (!findingChurnList.getFindingsInChangedCode().isEmpty()) {
				activatedTriggers.add(EFindingsNotificationTrigger.FINDINGS_IN_CHANGED_CODE);
			}
		}
		return activatedTriggers;
	}

	/** Returns the activated notification triggers. */
	public EnumSet<EFindingsNotificationTrigger> getActivatedTriggers() {
		// Returns the helper's own set, so a caller that changes it also changes what
		// `buildMailContent` writes.
		return activatedTriggers;
	}

	/** Returns the {@link FindingChurnList} for the current commit. */
	public FindingChurnList getFindingChurnList() {
		// Null when the churn index has no entry for the commit.
		return findingChurnList;
	}
}
