/*
 * Builds TrackedFinding objects for tests by layering an id, birth and death commits and a
 * partition over a TestIndexFindingBuilder, which in turn wraps a detached-finding builder.
 * someTrackedFinding fills those fields from its own counter, separate from the one in
 * TestDetachedFindingBuilder, so the id and commit need not match the number in the location path.
 * Finding-level with methods forward down the chain. build assembles the finding from the built
 * index finding and this builder's fields.
 */
package org.solmerio.engine.index.shared;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

public class TestTrackedFindingBuilder {

	/**
	 * A random start from 0 to 999 plus atomic increments gives each builder a distinct number,
	 * even across threads.
	 */
	private static final AtomicInteger instanceNumber = new AtomicInteger(ThreadLocalRandom.current().nextInt(1000));
	
	private TestIndexFindingBuilder indexFinding = TestIndexFindingBuilder.someIndexFinding();
	private String id;
	private CommitDescriptor birthCommit;
	private CommitDescriptor deathCommit;
	private String findingIndexPartition;

	public static TestTrackedFindingBuilder someTrackedFinding() {
		int instance = instanceNumber.incrementAndGet();

		// The birth timestamp is one billion plus the instance number. Example: instance 300 gives
		// id 12c in hexadecimal, branch name branch300 and timestamp 1000000300.
		long birth = 1_000_000_000L + instance;

		TestTrackedFindingBuilder someTrackedFinding = new TestTrackedFindingBuilder();

		return someTrackedFinding
				.withId(Integer.toHexString(instance))
	            .withBirthCommit(new CommitDescriptor("branch" + instance, birth))
	            .withDeathCommit(null)
	            .withPartition("some-partition");
	}

	private TestTrackedFindingBuilder() {
		// do nothing
	}

	public TestTrackedFindingBuilder withId(String id) {
		this.id = Objects.requireNonNull(id);
		return this;
	}

	public TestTrackedFindingBuilder withBirthCommit(CommitDescriptor birthCommit) {
		this.birthCommit = Objects.requireNonNull(birthCommit);
		return this;
	}

    /**
     * Accepts null, which is also the default set by someTrackedFinding.
     */
    public TestTrackedFindingBuilder withDeathCommit(CommitDescriptor deathCommit) {
        this.deathCommit = deathCommit;
        return this;
    }
    
	/**
	 * No null check here, unlike withId and withBirthCommit.
	 */
	public TestTrackedFindingBuilder withPartition(String partition) {
		this.findingIndexPartition = partition;
		return this;
	}
	
    public TestTrackedFindingBuilder withAssessment(ETrafficLightColor assessment) {
        indexFinding.withAssessment(assessment);
        return this;
    }
    
    public TestTrackedFindingBuilder withCategory(String category) {
        indexFinding.withCategory(category);
        return this;
    }

    public TestTrackedFindingBuilder withMessage(String message) {
        indexFinding.withMessage(message);
        return this;
    }
    
    public TestTrackedFindingBuilder withLocation(ElementLocation location) {
        indexFinding.withLocation(location);
        return this;
    }

    public TestTrackedFindingBuilder withLocation(String uniformPath) {
        indexFinding.withLocation(uniformPath);
        return this;
    }

    public TestTrackedFindingBuilder withStartAndEndOffsets(int startOffset, int endOffset) {
        indexFinding.withStartAndEndOffsets(startOffset, endOffset);
        return this;
    }
    
    public TestTrackedFindingBuilder withStartAndEndLine(int startLine, int endLine) {
        indexFinding.withStartAndEndLine(startLine, endLine);
        return this;
    }
    
	public TestTrackedFindingBuilder withGroupName(String groupName) {
		indexFinding.withGroupName(groupName);
		return this;
	}

	public TestTrackedFindingBuilder withTypeId(String typeId) {
		indexFinding.withTypeId(typeId);
		return this;
	}

	public TestTrackedFindingBuilder withStatementPathElement(StatementPathElement pathElement) {
		indexFinding.withStatementPathElement(pathElement);
		return this;
	}

	public TestTrackedFindingBuilder withFindingProperty(String key, Object property) {
		indexFinding.withFindingProperty(key, property);
		return this;
	}

	public TrackedFinding build() {
	    // The constructor takes the partition before the death commit. indexFinding.build runs on
	    // every call, so a type id derived there persists into later builds.
	    return new TrackedFinding(indexFinding.build(), id, birthCommit, findingIndexPartition, deathCommit);
	}
}
