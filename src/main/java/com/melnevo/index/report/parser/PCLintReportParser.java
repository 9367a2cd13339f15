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
 * Parser for PCLint result files. The properties of the resulting finding are built as follows:
 *
 * - Line: Retrieved from the findings line attribute
 *
 * - Finding group / rule name: PCLint error code
 *
 * - Message: Message description
 */
public class PCLintReportParser extends FindingCollectingReportParserBase {

	private PcLintDocTag report;

	@Override
	protected void resetState() {
	}

	@Override
	public void parseReport(String reportString, Optional<String> reportPath) throws ReportParserException {
		try {
			// A "<results>" root marks FlexeLint output, converted into the PCLint document form
			// so both are handled alike.
			if (reportString.contains("<results>")) {
				report = new PcLintDocTag(
						XmlSerializationUtils.deserializeFromXML(reportString, FlexeLintResultTag.class));
			} else {
				report = XmlSerializationUtils.deserializeFromXML(reportString, PcLintDocTag.class);
			}
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		if (report.message == null) {
			// A report without message elements has no findings
			return;
		}
		// Fields are checked per message, so one bad entry is logged and skipped without aborting
		// the rest.
		for (Message message : report.message) {
			if (!isValidMessage(message)) {
				getLogger().warn("Ignored invalid message: " + message);
				continue;
			}

			// Messages for files not resolvable to a uniform path are skipped without a warning.
			Optional<String> uniformPath = resolvePath(message.file);
			if (!uniformPath.isPresent()) {
				continue;
			}

			int line;
			try {
				// Line arrives as a string attribute; non-numeric values are logged and skipped.
				line = Integer.parseInt(message.line);
			} catch (NumberFormatException e) {
				getLogger().warn("Ignored message with invalid line information: " + message);
				continue;
			}
			DetachedFinding finding = createLineFinding(line, uniformPath.get(), message.code,
					"pclint", message.desc);
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/** returns true if all required fields in given message are not empty */
	private static boolean isValidMessage(Message message) {
		return !StringUtils.isEmpty(message.file) && !StringUtils.isEmpty(message.line)
				&& !StringUtils.isEmpty(message.code) && !StringUtils.isEmpty(message.desc);
	}

	/**
	 * Wrapper object for parsed flexeLint XML. This is necessary because FlexeLint uses another root object than PCLint.
	 */
	@XStreamAlias("doc")
	private static class PcLintDocTag {

		/**
		 * Message elements appear directly under the root without a wrapping list element.
		 */
		@XStreamImplicit
		public List<Message> message;

		public PcLintDocTag(FlexeLintResultTag flexeLintTag) {
			// A report without issue elements leaves the list null, and so no messages.
			if (flexeLintTag.issue != null) {
				message = CollectionUtils.map(flexeLintTag.issue, (issue) -> new Message(issue));
			}
		}

	}

	@XStreamAlias("message")
	private static class Message {

		public String file;
		public String line;
		public String type;
		public String code;
		public String desc;

		public Message(Issue issue) {
			file = issue.file;
			line = issue.line;
			type = issue.type;
			// FlexeLint's number attribute serves as the PCLint error code and thus as the rule
			// name.
			code = issue.number;
			desc = issue.desc;
		}

		@Override
		public String toString() {
			return "Message [file=" + file + ", line=" + line + ", type=" + type + ", code="
					+ code + ", desc=" + desc + "]";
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

		@Override
		public String toString() {
			return "Issue [file=" + file + ", line=" + line + ", type=" + type + ", desc=" + desc
					+ ", number=" + number + "]";
		}
	}
}
