/*
 * Builds DetachedFinding objects for tests through a fluent builder that starts from filled-in
 * defaults. someDetachedFinding draws a number from a shared counter and uses it to give each
 * builder its own text-region location, so findings from separate builders differ in path, offsets
 * and lines. The with methods overwrite single fields. The path, offset and line variants instead
 * rebuild the location from the current one. build then passes everything to the DetachedFinding
 * constructor and attaches the collected statement path elements.
 */
package org.solmerio.engine.commons.findings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

public class TestDetachedFindingBuilder {

	/**
	 * Shared by all builders and threads. It is seeded with a random value from 0 to 999, so
	 * numbering starts at a varying point, and it is incremented atomically so concurrent callers
	 * each get a distinct number.
	 */
	private static final AtomicInteger instanceNumber = new AtomicInteger(ThreadLocalRandom.current().nextInt(1000));
	private String group;
	private String category;
	private String message;
	private ElementLocation location;
	private ETrafficLightColor assessment;
	private final List<StatementPathElement> statementPathElements = new ArrayList<>();
	private final Map<String, Object> findingProperties = new HashMap<>();

	public static TestDetachedFindingBuilder someDetachedFinding() {
		int instance = instanceNumber.incrementAndGet();

		TestDetachedFindingBuilder someDetachedFinding = new TestDetachedFindingBuilder();

		return someDetachedFinding
				.withGroupName("Some Group")
				.withCategory("Some Category")
				.withMessage("Some Finding")
				.withLocation(new TextRegionLocation(
						String.format("org/example/Example%d.java", instance), instance * 1000, 
						instance * 1001, instance, instance + 1))
				.withAssessment(ETrafficLightColor.RED);
	}

	private TestDetachedFindingBuilder() {
		// do nothing
	}

	public TestDetachedFindingBuilder withGroupName(String group) {
		this.group = Objects.requireNonNull(group);
		return this;
	}

	public TestDetachedFindingBuilder withCategory(String category) {
		this.category = Objects.requireNonNull(category);
		return this;
	}

	public TestDetachedFindingBuilder withMessage(String message) {
		this.message = Objects.requireNonNull(message);
		return this;
	}

	public TestDetachedFindingBuilder withAssessment(ETrafficLightColor assessment) {
		// Unlike the other setters this accepts null, which is passed to the finding as it is.
		this.assessment = assessment;
		return this;
	}

	public TestDetachedFindingBuilder withLocation(ElementLocation location) {
		this.location = Objects.requireNonNull(location);
		return this;
	}

	public TestDetachedFindingBuilder withLocation(String uniformPath) {
		// Requires the current location to be a TextRegionLocation, as the default from
		// someDetachedFinding is; after withLocation with another ElementLocation type this cast
		// throws ClassCastException. Offsets and lines are kept, and only the path changes.
		TextRegionLocation oldLocation = (TextRegionLocation) location;
		location = new TextRegionLocation(uniformPath, oldLocation.getRawStartOffset(), oldLocation.getRawEndOffset(),
				oldLocation.getRawStartLine(), oldLocation.getRawEndLine());
		return this;
	}

	public TestDetachedFindingBuilder withStartAndEndOffsets(int startOffset, int endOffset) {
		// Same cast precondition as withLocation(String); keeps the path and lines and replaces
		// only the offsets.
		TextRegionLocation oldLocation = (TextRegionLocation) location;
		location = new TextRegionLocation(
				oldLocation.getUniformPath(), startOffset, endOffset, 
				oldLocation.getRawStartLine(), oldLocation.getRawEndLine());
		return this;
	}

	public TestDetachedFindingBuilder withStartAndEndLine(int startLine, int endLine) {
		TextRegionLocation oldLocation = (TextRegionLocation) location;
		location = new TextRegionLocation(
				oldLocation.getUniformPath(), oldLocation.getRawStartOffset(), oldLocation.getRawEndOffset(),
				startLine, endLine);
		return this;
	}

	public TestDetachedFindingBuilder withStatementPathElement(StatementPathElement pathElement) {
		this.statementPathElements.add(pathElement);
		return this;
	}

	public TestDetachedFindingBuilder withFindingProperty(String key, Object property) {
		this.findingProperties.put(key, property);
		return this;
	}

	public DetachedFinding build() {
		DetachedFinding detachedFinding = new DetachedFinding(group, category, message, location, assessment,
				findingProperties);
		detachedFinding.setStatementPath(statementPathElements);
		return detachedFinding;
	}
}
