/*
 * Wraps one test execution read from JSON with its uniform path and a flag telling whether it is
 * only part of a partial report. createAnalysisResult hands both the test execution and the flag
 * unchanged to a new ExternalAnalysisResultTestExecution.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/** Import info for a {@link TestExecution} */
public class ExternalAnalysisImportInfoTestExecution extends ExternalAnalysisImportInfo<TestExecution> {

	private static final long serialVersionUID = 1L;
	private static final String TEST_EXECUTION_PROPERTY = "testExecution";

	private static final String PART_OF_PARTIAL_REPORT_PROPERTY = "partOfPartialReport";

	@JsonProperty(TEST_EXECUTION_PROPERTY)
	private final TestExecution testExecution;

	/**
	 * A primitive, so when the JSON lacks this key Jackson's default settings leave it false,
	 * meaning not partial.
	 */
	@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY)
	private final boolean partOfPartialReport;

	/** Constructor */
	@JsonCreator
	public ExternalAnalysisImportInfoTestExecution(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(TEST_EXECUTION_PROPERTY) TestExecution testExecution,
			@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY) boolean partOfPartialReport) {
		super(uniformPath);
		this.testExecution = testExecution;
		this.partOfPartialReport = partOfPartialReport;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

	@Override
	public ExternalAnalysisResultTestExecution createAnalysisResult() {
		return new ExternalAnalysisResultTestExecution(testExecution, partOfPartialReport);
	}

}
