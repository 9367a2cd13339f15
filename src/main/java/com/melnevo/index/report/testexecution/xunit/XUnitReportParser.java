package com.melnevo.index.report.testexecution.xunit;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for xUnit.net XML test reports (v2 format): <code>assemblies</code>/<code>assembly</code>
 * /<code>collection</code> elements containing <code>test</code> elements with the attributes
 * <code>name</code>, <code>type</code> (the test class), <code>method</code>, <code>time</code>
 * (seconds) and <code>result</code> (Pass, Fail, Skip or NotRun). Failures carry a
 * <code>failure</code> element with <code>message</code> and <code>stack-trace</code>; skipped
 * tests a <code>reason</code>.
 */
public class XUnitReportParser extends TestReportParserBase {

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(XMLUtils.fixIllegalXmlChars(report)), new XUnitSaxHandler());
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error when parsing xUnit report: " + e.getMessage(), e);
		}
	}

	/** Maps an xUnit result attribute to the test execution result. */
	private static ETestExecutionResult mapResult(String result) {
		if (result == null) {
			return ETestExecutionResult.ERROR;
		}
		switch (result) {
		case "Pass":
			return ETestExecutionResult.PASSED;
		case "Fail":
			return ETestExecutionResult.FAILURE;
		case "Skip":
			return ETestExecutionResult.SKIPPED;
		case "NotRun":
			return ETestExecutionResult.IGNORED;
		default:
			return ETestExecutionResult.ERROR;
		}
	}

	/**
	 * Returns the test name without the leading class name, e.g. "Add(x: 1)" for the name
	 * "Ns.CalcTest.Add(x: 1)" of the type "Ns.CalcTest". Display names that do not start with
	 * the type are kept.
	 */
	private static String getTestName(String type, String name, String method) {
		if (StringUtils.isEmpty(name)) {
			return method;
		}
		if (!StringUtils.isEmpty(type) && name.startsWith(type + ".")) {
			return name.substring(type.length() + 1);
		}
		return name;
	}

	/** SAX handler reading the tests. */
	private class XUnitSaxHandler extends DefaultHandler {

		/** The builder of the current test or <code>null</code> outside of tests. */
		private TestExecution.Builder currentTest;

		/** The failure message and stack trace (or skip reason) of the current test. */
		private final StringBuilder message = new StringBuilder();

		/** Whether the text of the current element is part of the message. */
		private boolean collectText = false;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			switch (getName(localName, qName)) {
			case "test":
				startTest(attributes);
				break;
			case "message":
			case "stack-trace":
			case "reason":
				if (currentTest != null) {
					if (message.length() > 0) {
						message.append('\n');
					}
					collectText = true;
				}
				break;
			default:
				break;
			}
		}

		/** Starts a new test. */
		private void startTest(Attributes attributes) throws SAXException {
			if (currentTest != null) {
				throw new SAXException("Nested tests are not supported");
			}
			String type = attributes.getValue("type");
			String testName = getTestName(type, attributes.getValue("name"), attributes.getValue("method"));
			if (StringUtils.isEmpty(testName)) {
				throw new SAXException("Test without name in class " + type);
			}
			if (StringUtils.isEmpty(type)) {
				currentTest = TestExecution.Builder.fromClassAndName(testName, testName);
			} else {
				currentTest = TestExecution.Builder.fromClassAndName(type, testName);
			}
			currentTest.setResult(mapResult(attributes.getValue("result")));
			String time = attributes.getValue("time");
			if (!StringUtils.isEmpty(time)) {
				try {
					currentTest.setDurationInSeconds(Double.parseDouble(time.trim()));
				} catch (NumberFormatException e) {
					getLogger().warn("Invalid duration '" + time + "' of test " + testName);
				}
			}
			message.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (collectText) {
				message.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			switch (getName(localName, qName)) {
			case "message":
			case "stack-trace":
			case "reason":
				collectText = false;
				break;
			case "test":
				if (currentTest != null) {
					if (message.length() > 0) {
						currentTest.setFailureMessage(message.toString());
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
}
