/*
 * Common parent for prioritization strategies that supplies an empty data-loading hook.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

public abstract class TestPrioritizationStrategyBase implements ITestPrioritizationStrategy {

	/**
	 * Strategies whose scores need covered methods and durations override this; the random and
	 * pass-through strategies keep it empty.
	 */
	@Override
	public void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> tests)
			throws StorageException {
		// no further data is loaded in general
	}

}
