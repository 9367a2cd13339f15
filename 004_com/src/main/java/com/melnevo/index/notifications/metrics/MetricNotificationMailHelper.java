/*
 * Builds the subject line and the HTML body of a mail that reports metric threshold violations for
 * one commit. It draws on the notification context and helpers inherited from
 * NotificationMailHelperBase. Each builder renders into a fresh HTMLWriter over its own
 * StringWriter and returns the collected text, so the two calls share no output and may be made in
 * any order. The body holds one bullet per rule-to-violation pair, in the order of the given list.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationMailHelperBase;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Helper class for sending emails as part of the notification feature. */
public class MetricNotificationMailHelper extends NotificationMailHelperBase {

	/**
	 * Only hands the context to the base class; the StorageException is declared because that
	 * constructor can throw it.
	 */
	public MetricNotificationMailHelper(NotificationContext notificationContext) throws StorageException {
		super(notificationContext);
	}

	/** Returns the notification subject */
	public String buildSubject() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), null);

		// For revision r and project name P, the subject is the fixed prefix, then r, then "
		// (Project: P)".
		writer.addText("Your Melnevo notification rules matched for commit ");
		writer.addText(notificationContext.getRepositoryLogEntry().getRevision());
		writer.addText(" (Project: " + getProjectReadableName() + ")");

		writer.close();
		return stringWriter.toString();
	}

	/** Returns the notification content */
	public String buildContent(List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), null);

		appendMailContent(writer, rulesToInfos);

		writer.close();
		return stringWriter.toString();
	}

	private void appendMailContent(HTMLWriter writer, List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		writer.addClosedTextElement(EHTMLElement.H3, "Metric Threshold Violation");

		// Commit details and the closing link text come from the base class; this method only
		// fixes their order around the rules block.
		appendCommitInformation(writer);
		writer.addClosedElement(EHTMLElement.BR);

		appendRulesBlock(writer, rulesToInfos);

		writer.addClosedElement(EHTMLElement.BR);
		writer.addClosedElement(EHTMLElement.BR);

		appendViewCommitInMelnevoText(writer);
	}

	private static void appendRulesBlock(HTMLWriter writer, List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		writer.addText("The following rules applied: ");

		// An empty list still yields the intro sentence, followed by an empty UL.
		writer.openElement(EHTMLElement.UL);
		for (MetricNotificationRuleToViolationInfo ruleToInfo : rulesToInfos) {
			appendRuleSummary(writer, ruleToInfo);
		}
		writer.closeElement(EHTMLElement.UL);
	}

	private static void appendRuleSummary(HTMLWriter writer, MetricNotificationRuleToViolationInfo ruleToInfo) {
		MetricNotificationRule rule = ruleToInfo.getRule();
		NotificationThresholdViolationInfo info = ruleToInfo.getInfo();

		writer.openElement(EHTMLElement.LI);

		writer.addText(rule.getRuleName() + ": ");

		writer.addText("Violation of threshold ");
		writer.addText("'" + info.getCurrentThreshold().toString() + "'");
		writer.addText(" (" + rule.getMetricName() + ")");

		writer.addClosedElement(EHTMLElement.BR);

		// The old value is optional. With a previous value of 3.0 and a current value of 5.0, the
		// item ends "Old value: 3.0. Current value: 5.0." with both numbers in bold; without a
		// previous value, only the current value is shown.
		Double oldValue = info.getPreviousValue();
		if (oldValue != null) {
			writer.addText("Old value: ");
			writer.addClosedTextElement(EHTMLElement.B, oldValue.toString());
			writer.addText(". ");
		}
		writer.addText("Current value: ");
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentValue().toString());
		writer.addText(".");

		writer.closeElement(EHTMLElement.LI);
	}

}
