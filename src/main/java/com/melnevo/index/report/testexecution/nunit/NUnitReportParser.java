package com.melnevo.index.report.testexecution.nunit;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for NUnit report files.
 */
public class NUnitReportParser extends TestReportParserBase {

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// Element names are compared by local name, so this assumes the parser reports local
			// names.
			XMLUtils.parseSAX(report, new NUnitSaxHandler());
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Custom SAX processor that reads the NUnit format
	 */
	private class NUnitSaxHandler extends DefaultHandler {

		private static final String TEST_CASE_ELEMENT = "test-case";

		private static final String MESSAGE_ELEMENT = "message";

		private static final String STACK_TRACE_ELEMENT = "stack-trace";

		private static final String FAILURE_ELEMENT = "failure";

		/** Data for builder of current test case. */
		private TestExecution.Builder currentTestCase;

		/** Buffer for text inside elements. */
		private final StringBuilder currentText = new StringBuilder();

		/**
		 * Buffer for failure message (potentially multi-line combining the
		 * {@value MESSAGE_ELEMENT} and {@value STACK_TRACE_ELEMENT} elements.
		 */
		private final StringBuilder currentFailureMessage = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// The text buffer restarts at every start tag, so it holds only the text since the
			// last opened element when an end tag arrives.
			currentText.setLength(0);

			if (TEST_CASE_ELEMENT.equals(localName)) {
				enterTestCase(attributes);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			switch (localName) {
				case TEST_CASE_ELEMENT:
					// The builder is cleared after reporting, which lets the next test-case start
					// and makes text outside test cases be ignored.
					reportTestExecution(currentTestCase);
					currentTestCase = null;
					break;
				case FAILURE_ELEMENT:
					// The failure end tag comes after its nested message and stack-trace have
					// already been appended.
					setFailureMessage();
					break;
				case MESSAGE_ELEMENT:
				case STACK_TRACE_ELEMENT:
					appendToFailureMessage(localName);
					break;
			}
		}

		/**
		 * Appends the content of the current text to the failure message (if
		 * possible).
		 */
		private void appendToFailureMessage(String localName) {
			if (currentTestCase == null) {
				return;
			}
			if (localName.equals(MESSAGE_ELEMENT)) {
				currentFailureMessage.append(currentText);
			} else if (localName.equals(STACK_TRACE_ELEMENT)) {
				// A newline goes before the stack trace, giving "message\ntrace" when both are
				// present.
				currentFailureMessage.append("\n").append(currentText);
			}
		}

		/**
		 * Sets the failure message buffer into the current test case builder (if
		 * possible).
		 */
		private void setFailureMessage() {
			if (currentTestCase == null) {
				return;
			}
			currentTestCase.setFailureMessage(currentFailureMessage.toString());
		}

		/**
		 * Starts a new test case object.
		 */
		private void enterTestCase(Attributes attributes) throws SAXException {
			// A test-case opened inside another test-case aborts the parse, since there is only
			// one current builder.
			if (currentTestCase != null) {
				throw new SAXException("Not expecting nested test cases!");
			}

			// reset failure buffer
			currentFailureMessage.setLength(0);

			initializeCurrentTestCase(attributes);
			setDuration(attributes);

			String result = attributes.getValue("result");
			// A missing result attribute makes this switch throw a NullPointerException;
			// "Passed"/"Failed" and "Success"/"Failure" both map, and unknown values become
			// IGNORED.
			switch (result) {
				case "Passed":
				case "Success":
					currentTestCase.setResult(ETestExecutionResult.PASSED);
					break;
				case "Failed":
				case "Failure":
					currentTestCase.setResult(ETestExecutionResult.FAILURE);
					break;
				case "Error":
					currentTestCase.setResult(ETestExecutionResult.ERROR);
					break;
				case "Inconclusive":
					currentTestCase.setResult(ETestExecutionResult.INCONCLUSIVE);
					break;
				case "Skipped":
					currentTestCase.setResult(ETestExecutionResult.SKIPPED);
					break;
				default:
					currentTestCase.setResult(ETestExecutionResult.IGNORED);
					break;
			}
		}

		private void initializeCurrentTestCase(Attributes attributes) {
			// Prefer the fullname attribute over the name attribute
			String name = attributes.getValue("fullname");
			if (name == null) {
				name = attributes.getValue("name");
			}

			String path = convertNameToPath(name);
			currentTestCase = TestExecution.Builder.fromRelativePath(path);
		}

		/**
		 * Converts the given name (x.y.z) into a path representation (x/y/z).
		 * Dots inside parentheses are kept as they are.
		 */
		private static String convertNameToPath(String name) {
			// Tracking the depth keeps dots inside parameter lists, e.g. "A.B.C(1.5)" becomes
			// "A/B/C(1.5)", with other characters escaped one by one.
			int parenthesesNestingDepth = 0;
			StringBuilder path = new StringBuilder();
			for (char c : name.toCharArray()) {

				// keep track of parentheses depth
				if (c == '(') {
					parenthesesNestingDepth++;
				} else if (c == ')') {
					parenthesesNestingDepth--;
				}

				if (c == '.' && parenthesesNestingDepth == 0) {
					path.append("/");
				} else if (c == '.' && parenthesesNestingDepth > 0) {
					path.append(c);
				} else {
					path.append(UniformPath.escapeSegment(String.valueOf(c)));
				}
			}
			return path.toString();
		}

		/**
		 * Sets the test's duration using the given attributes.
		 */
		private void setDuration(Attributes attributes) {
			String duration = attributes.getValue("duration");
			String time = attributes.getValue("time");
			// The duration attribute wins over time when both are given; either is taken as
			// seconds, and an unparsable number throws.
			if (duration != null) {
				currentTestCase.setDurationInSeconds(Double.parseDouble(duration));
			} else if (time != null) {
				currentTestCase.setDurationInSeconds(Double.parseDouble(time));
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (currentTestCase != null) {
                // Only keep track of the text if we are inside a test case
				currentText.append(ch, start, length);
			}
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			throw e;
		}

	}

}
