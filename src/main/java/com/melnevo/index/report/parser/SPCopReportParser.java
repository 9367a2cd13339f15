/*
 * Reads SPCop XML reports and turns them into line findings. parseReport walks each VisitorGroup
 * element and the Notification elements below it. Notifications whose HiveLocation ends in ".xml"
 * are stored in spCopFindings through createSpCopFinding. collectFindings later reads that list,
 * resolves each stored location to a uniform path, and attaches a finding whose assessment comes
 * from the severity's color. resetState replaces the list, so state from one report does not carry
 * over into the next.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.commons.util.ConQATXMLReader;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/**
 * Parser for SPCop reports.
 */
public class SPCopReportParser extends FindingCollectingReportParserBase {

	/**
	 * Passed to createLineFinding as the key under which every finding from this parser is
	 * grouped.
	 */
	private static final String SPCOP_FINDINGS_KEY = "SPCop";

	/**
	 * Filled during parsing and consumed by collectFindings, so it is the only state the two
	 * phases share.
	 */
	private List<SPCopFinding> spCopFindings = new ArrayList<>();

	@Override
	protected void resetState() {
		this.spCopFindings = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// Any SolmeRioException raised while reading the XML is rethrown as a
		// ReportParserException, so callers deal with a single exception type.
		try {
			new SPCopReportReader().loadReport(report);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.SPCOP, analysisProfile, projectName);
	}

	/**
	 * Called from NotificationParser, which is why it is protected rather than private.
	 */
	protected void createSpCopFinding(String message, String location, String ruleId, int lineNumber,
			ESpCopSeverity severity) {
		spCopFindings.add(new SPCopFinding(message, location, ruleId, lineNumber, severity));
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (SPCopFinding spCopFinding : spCopFindings) {
			// The stored location is the WSPRelativeLocation text; findings whose path cannot be
			// resolved are logged and skipped rather than failing the whole report.
			Optional<String> uniformPath = resolvePath(spCopFinding.getLocation());
			if (!uniformPath.isPresent()) {
				getLogger().warn("The path: " + spCopFinding.getLocation()
						+ " from the SPCop report could not be resolved to a uniform path in Melnevo. SpCop finding could not be created.");
				continue;
			}
			DetachedFinding finding = createLineFinding(spCopFinding.getLineNumber(), uniformPath.get(),
					spCopFinding.getRuleId(), SPCOP_FINDINGS_KEY, spCopFinding.getMessage());
			finding.setAssessment(spCopFinding.getSeverity().getColor());

			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/** A single spCop finding. */
	private class SPCopFinding {
		private final String message;
		private final String location;
		private final String ruleId;
		private final int lineNumber;
		private final ESpCopSeverity severity;

		public SPCopFinding(String message, String location, String ruleId, int lineNumber, ESpCopSeverity severity) {
			this.message = message;
			this.location = location;
			this.ruleId = ruleId;
			this.lineNumber = lineNumber;
			this.severity = severity;
		}

		public ESpCopSeverity getSeverity() {
			return severity;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public String getLocation() {
			return location;
		}

		public String getRuleId() {
			return ruleId;
		}

		public String getMessage() {
			return message;
		}
	}

	/** Helper class to read SpCop reports from XML. */
	public class SPCopReportReader {

		/** Loads the given XML report. */
		public void loadReport(String report) throws SolmeRioException {

			new SPCopXMLParser(report).parse();
		}

		/** Helper class for parsing SpCop XML documents. */
		private class SPCopXMLParser
				extends ConQATXMLReader<ESPCopElement, ESPCopAttribute, SolmeRioException> {

			public SPCopXMLParser(String report) {
				super(report, ESPCopAttribute.class);
			}

			/** Parses the document. */
			public void parse() throws SolmeRioException {
				// The document has to be parsed before processDecendantElements can visit its
				// elements, so these two calls must stay in this order.
				parseAndWrapExceptions();

				processDecendantElements(new VisitorGroupParser());
			}

			/** Parses visitor group elements. */
			private class VisitorGroupParser implements IXMLElementProcessor<ESPCopElement, SolmeRioException> {

				@Override
				public ESPCopElement getTargetElement() {
					return ESPCopElement.VisitorGroup;
				}

				@Override
				public void process() throws SolmeRioException {
					// The group name is passed down so that every rule id built below records
					// which visitor group reported it.
					String visitorGroupName = getStringAttribute(ESPCopAttribute.Name);
					processDecendantElements(new NotificationParser(visitorGroupName));
				}
			}

			/** Parses notification elements. */
			private class NotificationParser implements IXMLElementProcessor<ESPCopElement, SolmeRioException> {

				/** The name of the visitor group. */
				private final String visitorGroupName;

				public NotificationParser(String visitorGroupName) {
					this.visitorGroupName = visitorGroupName;
				}

				@Override
				public ESPCopElement getTargetElement() {
					return ESPCopElement.Notification;
				}

				@Override
				public void process() {
					// immediately return if non xml finding
					String location = getChildText(ESPCopElement.HiveLocation);
					// The rule id is built from the notification's Name, CheckID and Severity
					// attributes plus the group name; for example Name "X", CheckID "C1", Severity
					// "High" in group "G" gives "X (C1) [High, G]".
					String ruleId = buildRuleId();
					// Matching is case-insensitive, so "Elements.XML" passes; a missing
					// HiveLocation skips the notification.
					if (location == null || !location.toLowerCase().endsWith(".xml")) {
						return;
					}

					// The HiveLocation is used only for the filter above; the finding is stored
					// with the WSPRelativeLocation instead.
					location = getChildText(ESPCopElement.WSPRelativeLocation);
					ESpCopSeverity severity = getEnumAttribute(ESPCopAttribute.Severity, ESpCopSeverity.class);
					String message = getChildText(ESPCopElement.Message);
					// Yields -1 when the LineNumber child is missing or not an integer.
					int lineNumber = getChildTextAsInteger(ESPCopElement.LineNumber);
					createSpCopFinding(message, location, ruleId, lineNumber, severity);
				}

				private String buildRuleId() {
					String checkId = getStringAttribute(ESPCopAttribute.CheckID);
					String name = getStringAttribute(ESPCopAttribute.Name);
					String severity = getStringAttribute(ESPCopAttribute.Severity);
					return name + " (" + checkId + ") [" + severity + ", " + visitorGroupName + "]";
				}

				private int getChildTextAsInteger(ESPCopElement element) {
					String text = getChildText(element);
					if (text != null) {
						try {
							// For example "12" gives 12, while "abc" logs a warning and gives -1.
							return Integer.parseInt(text);
						} catch (NumberFormatException e) {
							getLogger().warn("Invalid integer value: " + text);
							return -1;
						}
					}
					return -1;
				}
			}

			@Override
			protected String getLocation() {
				return "SPCop report";
			}
		}
	}
}
