package com.melnevo.service.testimpact.prioritization.preprocessing;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

/**
 * A step that populates {@link PrioritizableTest}s with additional data
 * before they are prioritized.
 */
public interface ITestPrioritizationPreprocessingStep {

	/** Loads the step's data into the given tests. */
	void execute(Set<PrioritizableTest> testSet) throws StorageException;
}
