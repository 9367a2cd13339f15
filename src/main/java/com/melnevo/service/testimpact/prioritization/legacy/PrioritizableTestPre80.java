/*
 * Turns current prioritizable tests into the older JSON form, keeping the pre-8.0 property names.
 * The static from method keeps only entries whose uniform path is a test execution path and passes
 * each one to the private copying constructor. Jackson uses the public empty constructor when it
 * reads this form back. Fields that are never copied keep their defaults: both method counts stay
 * 0 and the duration stays null.
 */
package com.melnevo.service.testimpact.prioritization.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Data transfer object that holds information about a prioritizable test in the
 * representation used before version 8.0.
 */
public class PrioritizableTestPre80 {

	/** see {@link PrioritizableTest#getUniformPath} */
	@JsonProperty("uniformPath")
	private String uniformPath;

	/** see {@link PrioritizableTest#getSelectionReasons} */
	@JsonProperty("selectionReason")
	private ETestSelectionReason selectionReason;

	/** see {@link PrioritizableTest#getPartition} */
	@JsonProperty("partition")
	private String partition;

	/** see {@link PrioritizableTest#getNumberOfCoveredMethods} */
	@JsonProperty("coveredMethodCount")
	private int numberOfCoveredMethods = 0;

	/** see {@link PrioritizableTest#getDurationInMs} */
	@JsonProperty("durationInMs")
	protected @Nullable Long durationInMs = null;

	/** see {@link PrioritizableTest#getCurrentScore} */
	@JsonProperty("currentScore")
	private double currentScore;

	/** see {@link PrioritizableTest#getNumberOfAdditionallyCoveredMethods} */
	@JsonProperty("additionallyCoveredMethodCount")
	private int numberOfAdditionallyCoveredMethods = 0;

	/** see {@link PrioritizableTest#getRank} */
	@JsonProperty("rank")
	private Integer rank;

	/**
	 * Jackson builds an empty instance with this constructor, then fills each field from its
	 * JsonProperty name.
	 */
	@SuppressWarnings("unused")
	@JsonCreator
	public PrioritizableTestPre80() {
	}

	private PrioritizableTestPre80(PrioritizableTest prioritizableTest) {
		// The coverage unit path is rewritten into its plain test name string.
		this.uniformPath = TestUniformPathUtils
				.convertCoverageUnitPathToTestName(prioritizableTest.getUniformPath().toString());
		// The old form has room for just one reason, so a single element is taken from the
		// selection reasons.
		this.selectionReason = CollectionUtils.getAny(prioritizableTest.getSelectionReasons());
		this.partition = prioritizableTest.getPartition();
		// The count is cast to int, so a value above the int range wraps around instead of
		// failing.
		this.numberOfCoveredMethods = (int) prioritizableTest.getNumberOfCoveredMethods();
		// The duration is copied only when it is set. An unset duration stays null in the JSON,
		// rather than the 0 fallback passed to the getter.
		if (prioritizableTest.isDurationSet()) {
			this.durationInMs = prioritizableTest.getDurationInMs(0L);
		}
		this.currentScore = prioritizableTest.getCurrentScore();
		this.numberOfAdditionallyCoveredMethods = prioritizableTest.getNumberOfAdditionallyCoveredMethods();
		this.rank = prioritizableTest.getRank();
	}

	/** Converts a list of current {@link PrioritizableTest}s to the pre-8.0 representation. */
	public static List<PrioritizableTestPre80> from(List<PrioritizableTest> prioritizableTests) {
		// Entries whose path is not a test execution path are dropped, so the result can be
		// shorter than the input.
		return CollectionUtils.filterAndMap(prioritizableTests,
				prioritizableTest -> prioritizableTest.getUniformPath().isTestExecutionPath(),
				PrioritizableTestPre80::new);
	}
}
