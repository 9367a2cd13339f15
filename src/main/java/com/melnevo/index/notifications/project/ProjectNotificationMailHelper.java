/*
 * Builds the subject line and HTML body of a notification mail for a project rule that matched a
 * commit, from the rule, the inherited notification context and the threshold violation info
 * passed to the constructor. Both public builders write through an HTMLWriter into a fresh
 * StringWriter and return its text, so each call yields a separate string. The body is assembled
 * top-down: heading, rule name and commit link, commit details, the metric change, then either the
 * violated or the resolved threshold wording, chosen by the violation result.
 */
package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.ENotificationThresholdViolationResult;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationMailHelperBase;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Helper class for sending emails as part of the notification feature. */
public class ProjectNotificationMailHelper extends NotificationMailHelperBase {

	private final ProjectNotificationRule notificationRule;
	/**
	 * Outcome and metric values of the evaluated threshold; its result decides between violation
	 * and resolved wording in both the subject and the body.
	 */
	private NotificationThresholdViolationInfo info;

	public ProjectNotificationMailHelper(NotificationContext notificationContext,
			ProjectNotificationRule notificationRule, NotificationThresholdViolationInfo info) throws StorageException {
		super(notificationContext);
		this.notificationRule = notificationRule;
		this.info = info;
	}

	/** Returns the notification subject */
	public String buildSubject() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), null);

		writer.addText(notificationRule.getRuleName());
		writer.addText(" matched for commit ");
		writer.addText(notificationContext.getRepositoryLogEntry().getRevision());
		writer.addText(" in project '" + notificationContext.getProjectName() + "'");

		if (didCommitResolveViolation()) {
			writer.addText(" (Resolved)");
		}

		// Closed before reading so that everything written has reached the StringWriter.
		writer.close();
		return stringWriter.toString();
	}

	/** Returns the notification content */
	public String buildContent() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), null);

		appendMailContent(writer);

		writer.close();
		return stringWriter.toString();
	}

	private void appendMailContent(HTMLWriter writer) {
		// Computed once and reused for the title and the closing paragraph so both use the same
		// wording choice.
		boolean resolvedViolation = didCommitResolveViolation();

		String title = "Metric Threshold Violation";
		if (resolvedViolation) {
			title += " Resolved";
		}

		writer.addClosedTextElement(EHTMLElement.H3, title);

		writer.addText("This notification was triggered by rule ");
		writer.addText("'" + notificationRule.getRuleName() + "'");

		writer.addText(" for commit ");
		String revision = notificationContext.getRepositoryLogEntry().getRevision();
		// The revision text is rendered as a link to revisionLink, a field inherited from the base
		// class.
		appendLink(writer, revisionLink, revision);

		writer.addText(":");

		appendCommitInformationBody(writer);
		writer.addClosedElement(EHTMLElement.BR);

		appendInformationContentText(writer, resolvedViolation);

		writer.addClosedElement(EHTMLElement.BR);
		writer.addClosedElement(EHTMLElement.BR);

		appendViewCommitInMelnevoText(writer);
	}

	/**
	 * True only for RESOLVED_VIOLATION; any other result gets the violation wording.
	 */
	private boolean didCommitResolveViolation() {
		return info.getResult() == ENotificationThresholdViolationResult.RESOLVED_VIOLATION;
	}

	private void appendInformationContentText(HTMLWriter writer, boolean resolvedViolation) {
		writer.addText("We want to inform you that the value of metric ");
		writer.addText("'" + notificationRule.getMetricDisplayName() + "'");

		// A null previous value means there is no earlier value to compare, so the text reads, for
		// example, 'is now 12.0' instead of 'changed from 10.0 to 12.0'.
		Double oldValue = info.getPreviousValue();
		if (oldValue != null) {
			writer.addText(" changed from ");
			writer.addClosedTextElement(EHTMLElement.B, oldValue.toString());
			writer.addText(" to ");
		} else {
			writer.addText(" is now ");
		}
		// The current value must not be null, since toString is called on it directly.
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentValue().toString());
		writer.addText(".");

		writer.addClosedElement(EHTMLElement.BR);

		if (resolvedViolation) {
			appendResolvedContentText(writer);
		} else {
			appendViolationContentText(writer);
		}
	}

	private void appendViolationContentText(HTMLWriter writer) {
		writer.addText("This violates the configured threshold of ");
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentThreshold().toString());
		writer.addText(".");
	}

	private void appendResolvedContentText(HTMLWriter writer) {
		writer.addText("This resolves a previously existing threshold violation. ");
		writer.addText("The current threshold is ");
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentThreshold().toString());
		writer.addText(".");
	}

}
