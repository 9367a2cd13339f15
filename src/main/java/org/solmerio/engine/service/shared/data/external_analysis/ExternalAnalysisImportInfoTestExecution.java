/*
 * Wraps the TestExecution of a single test under the test's uniform path and passes it unchanged
 * to an ExternalAnalysisResultTestExecution.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link ExternalAnalysisImportInfo} for test executions.
 */
public class ExternalAnalysisImportInfoTestExecution
		extends ExternalAnalysisImportInfo<TestExecution> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	private final TestExecution testExecution;

	public ExternalAnalysisImportInfoTestExecution(UniformPath testUniformPath,
			TestExecution testExecution) {
		// Converts the UniformPath to a string for the superclass, so a null testUniformPath
		// throws a NullPointerException here.
		super(testUniformPath.toString());
		this.testExecution = testExecution;
	}

	/** {@inheritDoc} */
	@Override
	public TestExecution getData() {
		return testExecution;
	}

	@Override
	public ExternalAnalysisResultTestExecution createAnalysisResult() {
		// No copy is made; the result shares the stored object.
		return new ExternalAnalysisResultTestExecution(testExecution);
	}
}
