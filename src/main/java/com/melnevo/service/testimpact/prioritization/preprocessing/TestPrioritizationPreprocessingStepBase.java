package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.TiaDataRetriever;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for all steps for populating the
 * {@link com.melnevo.service.testimpact.prioritization.PrioritizableTest} with additional data.
 */
public abstract class TestPrioritizationPreprocessingStepBase implements ITestPrioritizationPreprocessingStep {

	protected final TiaDataRetriever dataRetriever;
	protected final ILogger logger;

	/**
	 * Subclasses use the retriever to fetch stored test data and write it into the tests passed to
	 * their execute method.
	 */
	public TestPrioritizationPreprocessingStepBase(TiaDataRetriever dataRetriever, ILogger logger) {
		this.dataRetriever = dataRetriever;
		this.logger = logger;
	}
}
