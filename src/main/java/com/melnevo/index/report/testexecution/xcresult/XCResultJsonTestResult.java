/*
 * Turns one test-run node of an xcresult JSON report into an immutable record of the class name,
 * the test's identifier, its mapped result and its duration. A missing identifier, status or
 * duration field, or an unknown status, raises a ReportParserException instead of producing a
 * record.
 */
package com.melnevo.index.report.testexecution.xcresult;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.report.parser.ReportParserException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

public record XCResultJsonTestResult(String className, String identifier, ETestExecutionResult result,
									 double duration) {

	public static XCResultJsonTestResult fromJsonNode(JsonNode jsonNode, String testClassName)
			throws ReportParserException {
		JsonNode identifierNode = jsonNode.get("identifier");
		JsonNode statusNode = jsonNode.get("testStatus");
		JsonNode durationNode = jsonNode.get("duration");
		if (identifierNode == null || statusNode == null || durationNode == null) {
			throw new ReportParserException("XCResult JSON file is missing required field(s).");
		}
		// Rounds the duration to five decimals, for example 0.1234567 becomes 0.12346.
		double duration = roundToXPostCommaDigits(durationNode.get("_value").asDouble(), 5);
		String[] identifierSplit = identifierNode.get("_value").textValue().split("/");
		// Keeps only the segment after the last slash, so "MyTests/testFoo()" yields "testFoo()".
		String identifier = identifierSplit[identifierSplit.length - 1];
		ETestExecutionResult result = getTestExecutionResultFromString(statusNode.get("_value").textValue());

		return new XCResultJsonTestResult(testClassName, identifier, result, duration);
	}

	private static double roundToXPostCommaDigits(double value, int postCommaDigits) {
		// US symbols make the formatter always write '.' as the separator, which
		// Double.parseDouble requires.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		DecimalFormat df = new DecimalFormat("#." +
				"#".repeat(postCommaDigits), symbols);
		return Double.parseDouble(df.format(value));
	}

	private static ETestExecutionResult getTestExecutionResultFromString(String testResultString) throws ReportParserException {
		// Matching ignores case, so "success" and "SUCCESS" both map to PASSED, while a null
		// status reaches the exception.
		if ("Success".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.PASSED;
		} else if ("Failure".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.FAILURE;
		} else if ("Skipped".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.SKIPPED;
		} else if ("Mixed".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.INCONCLUSIVE;
		} else {
			throw new ReportParserException("Unexpected test status: " + testResultString);
		}
	}
}
