package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;

/** A kind of test prioritization strategy that can create its strategy. */
public interface ITestPrioritizationStrategyType {

	/** Returns the class that implements the strategy. */
	Class<? extends ITestPrioritizationStrategy> getStrategyImplementationClass();

	/** Creates a new instance of the strategy. */
	ITestPrioritizationStrategy create() throws ReflectiveOperationException;
}
