/*
 * Reads PC-lint XML, either a doc root of message elements or a FlexeLint results root of issue
 * attributes, and turns each usable entry into a line finding on a resolved uniform path.
 * parseReport picks the format by searching for the results start tag. It converts FlexeLint
 * issues into Message objects, so collectFindings handles only one shape. Entries with a blank
 * field, an unresolved path or a non-numeric line are skipped.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for PCLint / Flexelint
 */
public class PCLintReportParser extends FindingCollectingReportParserBase {
	private static final String FLEXELINT_RESULTS_TAG = "<results>";
	private PcLintDocTag report;

	/** {@inheritDoc} */
	@Override
	protected void resetState() {
		// The report is replaced by every call to parseReport
	}

	/** {@inheritDoc} */
	@Override
	public void parseReport(String reportString, Optional<String> reportPath) throws ReportParserException {
		try {
			// A plain substring check: any report text containing '<results>' is read as the
			// FlexeLint form.
			if (reportString.contains(FLEXELINT_RESULTS_TAG)) {
				report = new PcLintDocTag(
						XmlSerializationUtils.deserializeFromXML(reportString, FlexeLintResultTag.class));
			} else {
				report = XmlSerializationUtils.deserializeFromXML(reportString, PcLintDocTag.class);
			}
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void collectFindings() throws StorageException {
		if (report.message == null) {
			// A report without message elements has no findings
			return;
		}
		for (Message message : report.message) {
			if (!isValidMessage(message)) {
				getLogger().warn("Ignored invalid message: " + message);
				continue;
			}
			// Unresolved paths are dropped without a warning, unlike invalid messages and bad line
			// numbers.
			Optional<String> uniformPath = resolvePath(message.file);
			if (!uniformPath.isPresent()) {
				continue;
			}

			int line;
			try {
				// A line such as '12a' raises NumberFormatException, and that message is skipped
				// with a warning.
				line = Integer.parseInt(message.line);
			} catch (NumberFormatException e) {
				getLogger().warn("Ignored message with invalid line information: " + message);
				continue;
			}
			DetachedFinding finding = createLineFinding(line, uniformPath.get(), message.code, "pclint", message.desc);
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/**
	 * All four fields used to build and place the finding must be non-empty; type is not checked.
	 */
	private static boolean isValidMessage(Message message) {
		return !StringUtils.isEmpty(message.file) && !StringUtils.isEmpty(message.line)
				&& !StringUtils.isEmpty(message.code) && !StringUtils.isEmpty(message.desc);
	}

	@XStreamAlias("doc")
	private static class PcLintDocTag {
		@XStreamImplicit
		public List<Message> message;

		public PcLintDocTag(FlexeLintResultTag flexeLintTag) {
			// Maps each FlexeLint issue to a Message, so both formats reach collectFindings as one
			// list.
			this.message = CollectionUtils.map(flexeLintTag.issue, Message::new);
		}
	}

	@XStreamAlias("message")
	private static class Message {
		public String file;
		public String line;
		/**
		 * type is carried only for the log text from toString; no finding uses it.
		 */
		public String type;
		public String code;
		public String desc;

		public Message(Issue issue) {
			this.file = issue.file;
			this.line = issue.line;
			this.type = issue.type;
			// FlexeLint names the error code number; it is stored as code so the finding reads the
			// same field for both formats.
			this.code = issue.number;
			this.desc = issue.desc;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "Message [file=" + file + ", line=" + line + ", type=" + type + ", code=" + code + ", desc=" + desc
					+ "]";
		}
	}

	@XStreamAlias("results")
	private static class FlexeLintResultTag {
		@XStreamImplicit
		public List<Issue> issue;
	}

	@XStreamAlias("issue")
	private static class Issue {
		@XStreamAsAttribute
		public String file;
		@XStreamAsAttribute
		public String line;
		@XStreamAsAttribute
		public String type;
		@XStreamAsAttribute
		public String desc;
		@XStreamAsAttribute
		public String number;

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "Issue [file=" + file + ", line=" + line + ", type=" + type + ", desc=" + desc + ", number="
					+ number + "]";
		}
	}

}
