package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.TestDetails;

/**
 * {@link ExternalAnalysisResult} that contains a {@link TestDetails} instance.
 */
public class ExternalAnalysisResultTestDetails extends ExternalAnalysisResult<TestDetails> {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given; getData returns this same instance.
	 */
	private final TestDetails testDetails;

	public ExternalAnalysisResultTestDetails(TestDetails testDetails) {
		this.testDetails = testDetails;
	}

	@Override
	public TestDetails getData() {
		return testDetails;
	}

}
