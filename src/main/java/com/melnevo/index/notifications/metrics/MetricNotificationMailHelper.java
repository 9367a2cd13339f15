/*
 * Renders metric notification mails as HTML strings: a subject naming the commit revision and
 * project, and a body listing each violated rule with its threshold, metric, and old and current
 * values. Both builders write through an HTMLWriter into a StringWriter and close it before
 * reading the text. Around the rule list, the body adds commit details and a view-commit text from
 * base class helpers.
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

/** Provides functionality to build the mail content of metric notifications */
public class MetricNotificationMailHelper extends NotificationMailHelperBase {

	/** Constructor */
	public MetricNotificationMailHelper(NotificationContext notificationContext) throws StorageException {
		super(notificationContext);
	}

	/** Returns the subject of the notification mail */
	public String buildSubject() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), null);
		writer.addText("Your Melnevo notification rules matched for commit ");
		writer.addText(notificationContext.getRepositoryLogEntry().getRevision());
		writer.addText(" (Project: " + notificationContext.getProjectName() + ")");
		// Closing here makes sure everything written has reached the StringWriter before it is
		// read.
		writer.close();
		return stringWriter.toString();
	}

	/** Builds the mail content from the given rules and its threshold violation info. */
	public String buildContent(List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), null);

		// An empty list still yields the heading, the commit details and an empty bullet list;
		// MetricNotifier calls this only with a non-empty list.
		appendMailContent(writer, rulesToInfos);

		writer.close();
		return stringWriter.toString();
	}

	private void appendMailContent(HTMLWriter writer,
			List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		writer.addClosedTextElement(EHTMLElement.H3, "Metric Threshold Violation");
		appendCommitInformation(writer);

		writer.addClosedElement(EHTMLElement.BR);
		appendRulesBlock(writer, rulesToInfos);

		writer.addClosedElement(EHTMLElement.BR);
		writer.addClosedElement(EHTMLElement.BR);

		appendViewCommitInMelnevoText(writer);
	}

	private static void appendRulesBlock(HTMLWriter writer,
			List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		writer.addText("The following rules applied: ");
		writer.openElement(EHTMLElement.UL);
		// Each entry becomes one list item, in the order the caller collected them.
		for (MetricNotificationRuleToViolationInfo ruleToInfo : rulesToInfos) {
			appendRuleSummary(writer, ruleToInfo);
		}
		writer.closeElement(EHTMLElement.UL);
	}

	private static void appendRuleSummary(HTMLWriter writer,
			MetricNotificationRuleToViolationInfo ruleToInfo) {
		MetricNotificationRule rule = ruleToInfo.getRule();
		NotificationThresholdViolationInfo info = ruleToInfo.getInfo();
		writer.openElement(EHTMLElement.LI);
		writer.addText(rule.getRuleName() + ": ");
		writer.addText("Violation of threshold ");
		// For a rule named Size on metric LOC, this part of the line reads "Size: Violation of
		// threshold '<threshold>' (LOC)".
		writer.addText("'" + info.getCurrentThreshold().toString() + "'");
		writer.addText(" (" + rule.getMetricName() + ")");

		writer.addClosedElement(EHTMLElement.BR);

		// The old value is shown only when a previous value exists, so an item without one reads
		// only "Current value: 12.0." after the threshold line.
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
