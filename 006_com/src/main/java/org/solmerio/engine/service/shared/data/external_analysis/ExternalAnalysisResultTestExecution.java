/*
 * Holds the test execution and partial-report flag that ExternalAnalysisImportInfoTestExecution
 * passes on in createAnalysisResult. Neither value changes after construction, as both fields are
 * final.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.tests.TestExecution;

/** Result of an external analysis for {@link TestExecution}. */
public class ExternalAnalysisResultTestExecution extends ExternalAnalysisResult<TestExecution> {

	private static final long serialVersionUID = 1L;

	private final TestExecution testExecution;
	private final boolean partOfPartialReport;

	/** Constructor */
	public ExternalAnalysisResultTestExecution(TestExecution testExecution, boolean partOfPartialReport) {
		this.testExecution = testExecution;
		this.partOfPartialReport = partOfPartialReport;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

	/** @see ExternalAnalysisImportInfoTestExecution#partOfPartialReport */
	public boolean isPartOfPartialReport() {
		// False means the execution was imported as a complete report rather than a part of one.
		return partOfPartialReport;
	}
}
