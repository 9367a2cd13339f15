package com.melnevo.index.report.testexecution.junit;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for JUnit XML test reports (as written by Ant, Maven Surefire, Gradle and many other
 * tools): <code>testsuites</code>/<code>testsuite</code> elements (possibly nested) containing
 * <code>testcase</code> elements with <code>classname</code>, <code>name</code> and
 * <code>time</code> (seconds) attributes and optional <code>failure</code>, <code>error</code> or
 * <code>skipped</code> children. A test case without class name is placed under its test suite's
 * name.
 */
public class JUnitReportParser extends TestReportParserBase {

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(XMLUtils.fixIllegalXmlChars(report)), new JUnitSaxHandler());
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error when parsing JUnit report: " + e.getMessage(), e);
		}
	}

	/** SAX handler reading the test cases. */
	private class JUnitSaxHandler extends DefaultHandler {

		/** The names of the open test suites, innermost first. */
		private final Deque<String> suiteNames = new ArrayDeque<>();

		/** The builder of the current test case or <code>null</code> outside of test cases. */
		private TestExecution.Builder currentTest;

		/** The failure text of the current test case. */
		private final StringBuilder failureText = new StringBuilder();

		/** Whether characters are currently collected into {@link #failureText}. */
		private boolean collectFailureText = false;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			switch (getName(localName, qName)) {
			case "testsuite":
				suiteNames.push(StringUtils.emptyIfNull(attributes.getValue("name")));
				break;
			case "testcase":
				startTestCase(attributes);
				break;
			case "failure":
				startFailure(ETestExecutionResult.FAILURE, attributes);
				break;
			case "error":
				startFailure(ETestExecutionResult.ERROR, attributes);
				break;
			case "skipped":
				if (currentTest != null) {
					currentTest.setResult(ETestExecutionResult.SKIPPED);
				}
				break;
			default:
				break;
			}
		}

		/** Starts a new test case. */
		private void startTestCase(Attributes attributes) throws SAXException {
			if (currentTest != null) {
				throw new SAXException("Nested test cases are not supported");
			}
			String className = attributes.getValue("classname");
			if (StringUtils.isEmpty(className)) {
				className = suiteNames.peek();
			}
			String name = attributes.getValue("name");
			if (StringUtils.isEmpty(name)) {
				throw new SAXException("Test case without name in suite " + suiteNames.peek());
			}
			if (StringUtils.isEmpty(className)) {
				currentTest = TestExecution.Builder.fromRelativePath(escapeTestName(name));
			} else {
				currentTest = TestExecution.Builder.fromClassAndName(className, name);
			}
			currentTest.setResult(ETestExecutionResult.PASSED);
			String time = attributes.getValue("time");
			if (!StringUtils.isEmpty(time)) {
				try {
					currentTest.setDurationInSeconds(Double.parseDouble(time.replace(",", "").trim()));
				} catch (NumberFormatException e) {
					getLogger().warn("Invalid duration '" + time + "' of test " + className + "." + name);
				}
			}
			failureText.setLength(0);
		}

		/** Starts a failure or error element of the current test case. */
		private void startFailure(ETestExecutionResult result, Attributes attributes) {
			if (currentTest == null) {
				return;
			}
			currentTest.setResult(result);
			String message = attributes.getValue("message");
			if (!StringUtils.isEmpty(message)) {
				failureText.append(message).append('\n');
			}
			collectFailureText = true;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (collectFailureText) {
				failureText.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			switch (getName(localName, qName)) {
			case "testsuite":
				suiteNames.pop();
				break;
			case "failure":
			case "error":
				collectFailureText = false;
				break;
			case "testcase":
				if (currentTest != null) {
					if (failureText.length() > 0) {
						currentTest.setFailureMessage(failureText.toString());
					}
					reportTestExecution(currentTest);
					currentTest = null;
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			throw e;
		}
	}

	/** Returns the local name if known, else the qualified name. */
	private static String getName(String localName, String qName) {
		if (StringUtils.isEmpty(localName)) {
			return qName;
		}
		return localName;
	}

	/** Escapes the separators in a test name used as a path. */
	private static String escapeTestName(String name) {
		return UniformPath.escapeSegment(name);
	}
}
