package com.melnevo.index.report.testexecution.xcresult;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * Parser for the test result JSON format of .xcresult archives.
 */
public class XCResultJsonReportParser extends TestReportParserBase {

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// A syntax error in the JSON becomes a ReportParserException; a structure that lacks
			// the expected nodes instead throws NullPointerException in the walk below.
			JsonNode jsonReport = JsonUtils.deserializeFromJson(report);

			Map<String, List<JsonNode>> testExecutionNodesPerTestClass = getTestExecutionNodesPerTestClass(jsonReport);

			for (String testClassName : testExecutionNodesPerTestClass.keySet()) {
				List<JsonNode> testExecutionNodes = testExecutionNodesPerTestClass.get(testClassName);
				parseTestClass(testClassName, testExecutionNodes);
			}
		} catch (JsonSerializationException e) {
			throw new ReportParserException("Unable to parse XCResult JSON report", e);
		}
	}

	/**
	 * Extracts the test executions per test class from the given JSON report.
	 */
	private static Map<String, List<JsonNode>> getTestExecutionNodesPerTestClass(JsonNode jsonReport)
			throws ReportParserException {
		// All values of the "tests" node are read; findPath returns the first match found in the
		// tree.
		JsonNode testsValuesNode = jsonReport.findPath("tests").path("_values");
		if (testsValuesNode.get(0) == null) {
			throw new ReportParserException("Expected base node 'tests' for test executions not found in JSON report");
		}

		Map<String, List<JsonNode>> result = new HashMap<>();
		for (JsonNode testsNode : testsValuesNode) {
			for (JsonNode bundleNode : testsNode.get("subtests").get("_values")) {
				// The path descends two subtest levels to reach the test class nodes and relies on a
				// fixed nesting depth.
				JsonNode testExecutionNodes = bundleNode.get("subtests").get("_values");

				testExecutionNodes.forEach(testClassNode -> {
					String testClassName = testClassNode.get("identifier").get("_value").textValue();
					List<JsonNode> testRunNodes = getTestExecutionNodesFromTestClass(testClassNode);
					// Classes with the same identifier overwrite each other, so only the last one's runs
					// are kept.
					result.put(testClassName, testRunNodes);
				});
			}
		}

		return result;
	}

	/**
	 * Parses the given test executions of the given test class.
	 */
	private void parseTestClass(String testClassName, List<JsonNode> testExecutionNodes) throws ReportParserException {
		for (JsonNode testExecutionNode : testExecutionNodes) {
			XCResultJsonTestResult testResult =
					XCResultJsonTestResult.fromJsonNode(testExecutionNode, testClassName);
			TestExecution.Builder builder =
					TestExecution.Builder.fromClassAndName(testResult.className(), testResult.identifier())
							.setResult(testResult.result())
							.setDurationInSeconds(testResult.duration());
			reportTestExecution(builder);
		}
	}

	/**
	 * Retrieves the test run nodes from the given test class node. The test class
	 * must not have any inner test classes as subtest nodes (only test runs).
	 *
	 * @param testClassNode the test class node containing the test run nodes
	 * @return a list of JSON nodes representing test runs
	 */
	private static List<JsonNode> getTestExecutionNodesFromTestClass(JsonNode testClassNode) {
		// Every subtest is treated as a test run; nested test classes would be taken as runs.
		JsonNode testExecutionNodes = testClassNode.get("subtests").get("_values");
		return StreamSupport.stream(testExecutionNodes.spliterator(), false).toList();
	}

}
