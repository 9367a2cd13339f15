package com.melnevo.index.report.testexecution.mstest;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;
import java.util.TimeZone;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.ElementEnumSaxHandler;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for MSTest style test reports.
 */
public class MsTestReportParser extends TestReportParserBase {

	/** Mapping from test case id string to test case object. */
	private final HashMap<String, TestExecution.Builder> testExecutionsById = new HashMap<>();

	/** Current test. */
	private TestExecution.Builder currentTest;

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// Illegal XML characters are repaired once, and the same text is read by both passes
		// below.
		String textContent = XMLUtils.fixIllegalXmlChars(report);

		// Test metadata such as class and test method name
		ElementEnumSaxHandler<ETrxElement> saxHandler = new ElementEnumSaxHandler<>(ETrxElement.TESTRUN);
		// Ids come from UnitTest and names from its nested TestMethod, so both elements share one
		// handler whose state carries the id across them.
		saxHandler.setElementHandler(ETrxElement.UNITTEST, unitTestHandler);
		saxHandler.setElementHandler(ETrxElement.TESTMETHOD, unitTestHandler);
		// This pass must finish before the results pass, because every UnitTestResult looks up a
		// builder that was registered here by id.
		parseSax(saxHandler, textContent);

		// Test results
		saxHandler = new ElementEnumSaxHandler<>(ETrxElement.TESTRUN);
		saxHandler.setElementHandler(ETrxElement.UNITTESTRESULT, testResultHandler);
		saxHandler.setElementHandler(ETrxElement.ERRORINFO, errorInfoHandler);
		parseSax(saxHandler, textContent);
	}

	private static void parseSax(ElementEnumSaxHandler<ETrxElement> saxHandler,
								 String textContent) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(textContent), saxHandler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	// UnitTest and TestMethod elements set an ID attribute which is used by
	// the UnitTestResult element with 'testId' attribute to connect them.
	// This handler processes the TestMethod element and stores the results
	// before processing the UnitTestResult element.
	// For all test results that have a failure message, the ErrorInfo
	// element is processed by another handler, which stores the failure
	// message in the test case object.
	private final ElementEnumSaxHandler.ElementHandler<ETrxElement> unitTestHandler = new ElementEnumSaxHandler.ElementHandler<ETrxElement>() {

		private String currentTestId;

		@Override
		public void onStartElement(ETrxElement element, Attributes attributes) {
			if (element == ETrxElement.UNITTEST) {
				// The id is remembered until the following TestMethod, which keys the builder
				// under it; a TestMethod seen before any UnitTest is stored under a null id.
				currentTestId = attributes.getValue(ETrxAttribute.id.name());
			} else {
				// Only the text before the first comma is kept, so the class name drops whatever
				// follows it in the attribute.
				String className = StringUtils.getFirstParts(attributes.getValue(ETrxAttribute.className.name()), 1,
						',');
				String testName = attributes.getValue(ETrxAttribute.name.name());
				testExecutionsById.put(currentTestId, TestExecution.Builder.fromClassAndName(className, testName));
			}
		}

	};

	/** Parses test result and report the test execution. */
	private final ElementEnumSaxHandler.TextElementHandler<ETrxElement> testResultHandler = new ElementEnumSaxHandler.TextElementHandler<ETrxElement>() {
		@Override
		public void onStartElement(ETrxElement element, Attributes attributes) throws SAXException {

			// see unitTestHandler
			String testId = attributes.getValue(ETrxAttribute.testId.name());
			// A result whose testId has no matching UnitTest fails the whole report instead of
			// being skipped.
			currentTest = testExecutionsById.get(testId);
			if (currentTest == null) {
				throw new SAXException("Unknown test with ID: " + testId);
			}

			// process attributes
			String outcome = attributes.getValue(ETrxAttribute.outcome.name());
			// An outcome that is missing or not recognized is recorded as an error, not a failure.
			currentTest.setResult(ETrxResult.getFromResultString(outcome).orElse(ETestExecutionResult.ERROR));
			Optional<Duration> duration = parseExecutionTime(attributes);
			duration.ifPresent(d -> currentTest.setDuration(d));
		}

		@Override
		public void onEndElement(ETrxElement eTrxElement) throws SAXException {
			// Reporting happens at the end tag so that an ErrorInfo nested in the result can set
			// its message first.
			reportTestExecution(currentTest);
		}

	};

	/** Parses the error message element. */
	private final ElementEnumSaxHandler.TextElementHandler<ETrxElement> errorInfoHandler = new ElementEnumSaxHandler.TextElementHandler<ETrxElement>() {
		@Override
		public void onText(ETrxElement element, String text) {
			// This relies on currentTest being set by the enclosing UnitTestResult in the same
			// pass.
			currentTest.setFailureMessage(text);
		}

	};

	/**
	 * Extracts the execution time of the test case from the given XML
	 * attributes.
	 */
	private static Optional<Duration> parseExecutionTime(Attributes attributes) throws SAXException {
		String durationString = attributes.getValue(ETrxAttribute.duration.name());
		if (durationString == null) {
			return Optional.empty();
		}

		// cut off digits beyond millisecond precision
		int dotIndex = durationString.lastIndexOf('.');
		// Keeps three digits after the last dot, e.g. "00:00:01.2345678" becomes "00:00:01.234";
		// strings with three or fewer fraction digits stay as they are.
		if (dotIndex != 0 && dotIndex + 3 < durationString.length()) {
			durationString = durationString.substring(0, dotIndex + 4);
		}

		try {
			// The duration is parsed as a time of day in GMT, so its epoch millis equal the
			// length, e.g. "00:01:02.500" gives 62500 ms; spans of 24 hours or more are not
			// covered by HH.
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date duration = dateFormat.parse(durationString);
			return Optional.of(Duration.ofMillis(duration.getTime()));
		} catch (IllegalArgumentException | ParseException e) {
			throw new SAXException("Unexpected execution time format: " + durationString, e);
		}
	}
}
