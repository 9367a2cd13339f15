package com.melnevo.index.findings;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.ConQATXMLReader;
import org.solmerio.engine.core.core.ASolmeRioKey;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.stylecop.EStyleCopAttribute;
import org.solmerio.engine.dotnet.stylecop.EStyleCopElement;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/** Reads StyleCop findings and assigns them to Uniform Paths. */
public class StyleCopReportAnalyzer extends FindingReportAnalyzerBase {

	/**
	 * Key for findings.
	 * 
	 */
	@ASolmeRioKey(description = "Key for findings", type = "org.solmerio.engine.commons.findings.FindingsList")
	public static final String STYLECOP = "StyleCop";

	/** Logger with which all messages are logged. */
	private final ILogger logger;

	/** Loaded findings. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** The report path. Used for removal of the prefix in path. */
	private String reportPathPrefix;

	/** Constructor */
	public StyleCopReportAnalyzer(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex);
		this.logger = logger;
	}

	/**
	 * Loads report and returns list map of findings. Findings are mapped to uniform paths.
	 */
	public ListMap<String, IndexFinding> loadReport(String report, String reportPathPrefix) throws SolmeRioException {
		// Stored in a field because the violation processor reads it while the report is parsed.
		this.reportPathPrefix = reportPathPrefix;
		new StyleCopFileReader(report).parse();

		return findings;
	}

	/**
	 * Reader for StyleCop findings file.
	 */
	private class StyleCopFileReader
			extends ConQATXMLReader<EStyleCopElement, EStyleCopAttribute, SolmeRioException> {

		/** Create reader */
		public StyleCopFileReader(String report) {
			super(report, EStyleCopAttribute.class);
		}

		/** Parse report file. */
		public void parse() throws SolmeRioException {
			// The XML is parsed first; only then are the Violation elements walked to build
			// findings.
			this.parseAndWrapExceptions();
			createFindings();
		}

		/** Create the findings from the current traversal position. */
		private void createFindings() throws SolmeRioException {
			processDecendantElements(new ViolationProcessor());
		}

		/**
		 * Create finding for violation element.
		 */
		public class ViolationProcessor implements IXMLElementProcessor<EStyleCopElement, SolmeRioException> {

			/** {@inheritDoc} */
			@Override
			public EStyleCopElement getTargetElement() {
				return EStyleCopElement.Violation;
			}

			/** {@inheritDoc} */
			@Override
			public void process() throws SolmeRioException {
				try {
					String ruleName = getNonEmptyStringAttribute(EStyleCopAttribute.Rule);
					String ruleId = getNonEmptyStringAttribute(EStyleCopAttribute.RuleId);
					String message = getText();
					int lineNumber = getIntAttribute(EStyleCopAttribute.LineNumber);

					// SA0 and SA0001 are treated as tool-level errors: they are logged and produce
					// no finding.
					if (ruleId.equalsIgnoreCase("SA0") || ruleId.equalsIgnoreCase("SA0001")) {
						logger.error(message);
						return;
					}

					String source = getStringAttribute(EStyleCopAttribute.Source);
					// Removes the temp directory prefix, with a trailing slash ensured, so the
					// remainder matches a uniform path; for prefix "/tmp/x" and source
					// "/tmp/x/a/B.cs" it leaves "a/B.cs".
					source = StringUtils.stripPrefix(source, StringUtils.ensureEndsWith(reportPathPrefix, "/"));

					// Violations whose source cannot be mapped to a known path are dropped without
					// logging.
					Optional<String> uniformPath = pathLookupIndex.lookupBestMatchForPath(source);
					if (uniformPath.isPresent()) {
						addFinding(ruleName, ruleId, uniformPath.get(), message, lineNumber);
					}

				} catch (IOException e) {
					// wrapping it guarantees we don't miss anything
					throw new SolmeRioException(e);
				}
			}

			/**
			 * Add a single finding for the given uniform path to the global list.
			 */
			private void addFinding(String ruleName, String ruleId, String uniformPath, String message, int lineNumber) {
				// For example rule "ElementsMustBeDocumented" with id "SA1600" gives
				// "ElementsMustBeDocumented (SA1600)".
				String fullRuleId = ruleName + " (" + ruleId + ")";
				IndexFinding finding;
				// A missing file header has no meaningful line, so this rule is attached to the
				// whole file instead of a line.
				if (ruleId.equalsIgnoreCase("SA1633")) {
					// program is missing a file header
					finding = new IndexFinding(fullRuleId, "stylecop", message,
							new ElementLocation(uniformPath, uniformPath));
				} else {
					finding = new IndexFinding(fullRuleId, "stylecop", message,
							new TextRegionLocation(uniformPath, uniformPath, -1, -1, lineNumber, lineNumber));
				}
				finding.setProperty("Rule ID", ruleId);
				finding.setProperty("Rule name", ruleName);

				// Qualified access is needed because this inner class is nested two levels inside
				// the analyzer that owns the map.
				StyleCopReportAnalyzer.this.findings.add(uniformPath, finding);
			}

		}

		/** {@inheritDoc} */
		@Override
		protected String getLocation() {
			return "report";
		}
	}

}
