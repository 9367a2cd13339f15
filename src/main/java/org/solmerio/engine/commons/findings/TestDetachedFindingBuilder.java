package org.solmerio.engine.commons.findings;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Builder which produces test values for {@link DetachedFinding}. */
public class TestDetachedFindingBuilder {
	/**
	 * Shared by all builders on all threads, so every call to someDetachedFinding gets a distinct
	 * number starting at 1 and default findings never share a location.
	 */
	private static AtomicInteger instanceCounter = new AtomicInteger();

	private String group;
	private String category;
	private String message;
	private ElementLocation location;
	/**
	 * May stay null, since withAssessment accepts null.
	 */
	private ETrafficLightColor assessment;

	/**
	 * Returns a new builder with filled in default values. Use the chaining API to
	 * further configure the builder.
	 */
	public static TestDetachedFindingBuilder someDetachedFinding() {
		// Example: the third call yields "Example3.java", "org/example/Example3.java", 3000, 3001,
		// 3 and 4 for the location.
		int instance = instanceCounter.incrementAndGet();
		TestDetachedFindingBuilder someDetachedFinding = new TestDetachedFindingBuilder();
		return someDetachedFinding.withGroup("Some Group").withCategory("Some Category").withMessage("Some Finding")
				.withLocation(
						new TextRegionLocation(String.format("Example%d.java", instance),
								String.format("org/example/Example%d.java", instance), 1000 * instance, 1001 * instance,
								instance, instance + 1))
				.withAssessment(ETrafficLightColor.RED);
	}

	/**
	 * Sets the group of the finding. This property defines which findings are
	 * grouped together in the issue list/browser. Mandatory.
	 */
	public TestDetachedFindingBuilder withGroup(String group) {
		this.group = Objects.requireNonNull(group);
		return this;
	}

	/**
	 * Sets the category of the finding. This property defines which findings are
	 * treated equally on the resource level. Mandatory.
	 */
	public TestDetachedFindingBuilder withCategory(String category) {
		this.category = Objects.requireNonNull(category);
		return this;
	}

	/** Sets the message of the finding. Mandatory. */
	public TestDetachedFindingBuilder withMessage(String message) {
		this.message = Objects.requireNonNull(message);
		return this;
	}

	/** Sets the assessment of this finding. Optional. */
	public TestDetachedFindingBuilder withAssessment(ETrafficLightColor assessment) {
		this.assessment = assessment;
		return this;
	}

	/**
	 * Sets the location of this finding. This defines where the finding is shown.
	 * Mandatory.
	 */
	public TestDetachedFindingBuilder withLocation(ElementLocation location) {
		this.location = Objects.requireNonNull(location);
		return this;
	}

	/** Builds a new {@link DetachedFinding} from the given configuration. */
	public DetachedFinding build() {
		// Findings built here never carry properties; the map is empty and immutable.
		Map<String, Object> findingProperties = Collections.emptyMap();
		return new DetachedFinding(group, category, message, location, assessment, findingProperties);
	}
}
