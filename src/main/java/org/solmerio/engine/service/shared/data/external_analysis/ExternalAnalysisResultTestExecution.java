package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * {@link ExternalAnalysisResult} that contains a {@link TestExecution} instance.
 */
public class ExternalAnalysisResultTestExecution extends ExternalAnalysisResult<TestExecution> {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Not final, because setData can replace it after construction.
	 */
	private TestExecution testExecution;

	public ExternalAnalysisResultTestExecution(TestExecution testExecution) {
		this.testExecution = testExecution;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

	/**
	 * Modifies the TestExecution associated with this external analysis result.
	 */
	public void setData(TestExecution testExecution) {
		// Replaces the held execution; later getData calls return the new one.
		this.testExecution = testExecution;
	}
}
