package com.melnevo.service.testimpact.prioritization.preprocessing;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** Manages and provides access to the registered {@link ITestPrioritizationPreprocessingStep}s. */
public class PreprocessingStepManager {

	private final Map<Class<? extends ITestPrioritizationPreprocessingStep>, ITestPrioritizationPreprocessingStep> registeredStepsByClass = new HashMap<>();

	/** Registers the given step under its own class. */
	public void registerStep(ITestPrioritizationPreprocessingStep step) {
		// The key is the step's runtime class, so a lookup by a supertype or interface will not
		// find it.
		registerStep(step.getClass(), step);
	}

	/** Registers the given step under the given class. */
	public void registerStep(Class<? extends ITestPrioritizationPreprocessingStep> key,
							 ITestPrioritizationPreprocessingStep step) {
		// A later registration under the same key replaces the earlier step.
		registeredStepsByClass.put(key, step);
	}

	/** Returns the registered preprocessing step with the given class or throws an exception if absent. */
	public ITestPrioritizationPreprocessingStep getStep(
			Class<? extends ITestPrioritizationPreprocessingStep> stepClass) {
		ITestPrioritizationPreprocessingStep preprocessingStep = registeredStepsByClass.get(stepClass);
		// Absence is reported as an exception rather than null; callers can check isRegistered
		// first.
		if (preprocessingStep == null) {
			throw new NoSuchElementException("No step of type '" + stepClass.getName() + "' exists");
		}
		return preprocessingStep;
	}

	/** Returns whether a preprocessing step with the given class has been registered. */
	public boolean isRegistered(Class<? extends ITestPrioritizationPreprocessingStep> stepClass) {
		return registeredStepsByClass.containsKey(stepClass);
	}

}
