/*
 * Maps each selectable prioritization strategy to its implementation class and creates a new
 * strategy instance on request, with ADDITIONAL_COVERAGE_PER_TIME as the default choice.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;

public enum ETestPrioritizationStrategy implements ITestPrioritizationStrategyType {
	NONE(NoPrioritizationStrategy.class),
	FULLY_RANDOM(FullyRandomPrioritizationStrategy.class),
	RANDOM_BUT_IMPACTED_FIRST(RandomButImpactedFirstPrioritizationStrategy.class),
	ADDITIONAL_COVERAGE_PER_TIME(AdditionalCoveragePerTimePrioritizationStrategy.class);

	private Class<? extends ITestPrioritizationStrategy> strategyImplementationClass;

	ETestPrioritizationStrategy(Class<? extends ITestPrioritizationStrategy> strategyImplementationClass) {
		this.strategyImplementationClass = strategyImplementationClass;
	}

	public static ETestPrioritizationStrategy getDefault() {
		return ADDITIONAL_COVERAGE_PER_TIME;
	}

	@Override
	public Class<? extends ITestPrioritizationStrategy> getStrategyImplementationClass() {
		return strategyImplementationClass;
	}

	@Override
	public ITestPrioritizationStrategy create() throws ReflectiveOperationException {
		// Class.newInstance needs an accessible no-argument constructor; none of the listed
		// classes declares a constructor, so the implicit one is used, and a constructor exception
		// propagates without being wrapped.
		return strategyImplementationClass.newInstance();
	}

}
