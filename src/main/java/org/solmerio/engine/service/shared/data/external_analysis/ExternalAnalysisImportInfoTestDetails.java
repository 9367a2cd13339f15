/*
 * Wraps the TestDetails of a single test, keyed by the test's uniform path, and passes them on
 * unchanged to an ExternalAnalysisResultTestDetails.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link ExternalAnalysisImportInfo} for test details.
 */
public class ExternalAnalysisImportInfoTestDetails
		extends ExternalAnalysisImportInfo<TestDetails> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	private final TestDetails testDetails;

	public ExternalAnalysisImportInfoTestDetails(UniformPath testUniformPath,
			TestDetails testDetails) {
		// The UniformPath is turned into its string form for the superclass, so a null value fails
		// here.
		super(testUniformPath.toString());
		this.testDetails = testDetails;
	}

	/** {@inheritDoc} */
	@Override
	public TestDetails getData() {
		return testDetails;
	}

	@Override
	public ExternalAnalysisResultTestDetails createAnalysisResult() {
		// The result gets the stored object itself, not a copy.
		return new ExternalAnalysisResultTestDetails(testDetails);
	}
}
