package org.solmerio.engine.index.shared;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Builder which produces test values for {@link TrackedFinding}. */
public class TestTrackedFindingBuilder {
	/**
	 * Separate from the detached-finding counter, so the ID number and the example file number of
	 * one finding can differ.
	 */
	private static AtomicInteger instanceCounter = new AtomicInteger();

	/**
	 * Uses one index-finding builder, and thereby one detached-finding number, per tracked
	 * builder.
	 */
	private TestIndexFindingBuilder indexFinding = TestIndexFindingBuilder.someIndexFinding();
	private String id;
	private CommitDescriptor birthCommit;
	private CommitDescriptor deathCommit;

	/**
	 * Returns a new builder with filled in default values. Use the chaining API to
	 * further configure the builder.
	 */
	public static TestTrackedFindingBuilder someTrackedFinding() {
		int instance = instanceCounter.incrementAndGet();
		// Example: instance 26 gives ID "1a" and a birth commit on "branch26" with value
		// 1_000_000_026.
		long birth = 1_000_000_000L + instance;
		TestTrackedFindingBuilder someTrackedFinding = new TestTrackedFindingBuilder();
		// Death commit is explicitly cleared, so a default finding has none.
		return someTrackedFinding.withId(Integer.toHexString(instance))
				.withBirthCommit(new CommitDescriptor("branch" + instance, birth)).withDeathCommit(null);
	}

	/** Sets the tracking ID of the finding. */
	public TestTrackedFindingBuilder withId(String id) {
		this.id = Objects.requireNonNull(id);
		return this;
	}

	/** Sets the commit at which the finding first appeared. */
	public TestTrackedFindingBuilder withBirthCommit(CommitDescriptor birthCommit) {
		this.birthCommit = Objects.requireNonNull(birthCommit);
		return this;
	}

	/**
	 * Sets the commit at which the finding stopped appearing. Completely optional.
	 */
	public TestTrackedFindingBuilder withDeathCommit(CommitDescriptor deathCommit) {
		this.deathCommit = deathCommit;
		return this;
	}

	/** Delegates to {@link TestIndexFindingBuilder#withAssessment(ETrafficLightColor)}. */
	public TestTrackedFindingBuilder withAssessment(ETrafficLightColor assessment) {
		indexFinding.withAssessment(assessment);
		return this;
	}

	/** Builds a new {@link TrackedFinding} from the given configuration. */
	public TrackedFinding build() {
		// Tracked findings from this builder never have an index partition.
		String findingIndexPartition = null;
		return new TrackedFinding(indexFinding.build(), id, birthCommit, findingIndexPartition, deathCommit);
	}
}
