/*
 * Builds IndexFinding objects for tests by wrapping a TestDetachedFindingBuilder and adding an
 * analysis timestamp and a type id. The finding-level with methods forward to the wrapped builder
 * but return this builder, so chains stay on the index level. build turns the wrapped builder into
 * a DetachedFinding and, if no type id was given, derives one from its category and group.
 */
package org.solmerio.engine.index.shared;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.TestDetachedFindingBuilder;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

public class TestIndexFindingBuilder {

	/**
	 * Each instance starts from its own default detached finding, so its location comes from that
	 * builder's counter.
	 */
	private TestDetachedFindingBuilder detachedFinding = TestDetachedFindingBuilder.someDetachedFinding();
	private long analysisTimestamp;
	private String typeId;

	public static TestIndexFindingBuilder someIndexFinding() {
		TestIndexFindingBuilder someIndexFinding = new TestIndexFindingBuilder();
		// Defaults are no type id, which makes build derive one, and a timestamp of -1.
		return someIndexFinding
				.withTypeId(null)
				.withAnalysisTimestamp(-1);
	}

	private TestIndexFindingBuilder() {
		// do nothing
	}

	public TestIndexFindingBuilder withAnalysisTimestamp(long analysisTimestamp) {
		this.analysisTimestamp = analysisTimestamp;
		return this;
	}

	public TestIndexFindingBuilder withTypeId(String typeId) {
		this.typeId = typeId;
		return this;
	}
	
	public TestIndexFindingBuilder withAssessment(ETrafficLightColor assessment) {
		detachedFinding.withAssessment(assessment);
		return this;
	}

    public TestIndexFindingBuilder withCategory(String category) {
        detachedFinding.withCategory(category);
        return this;
    }
    
    public TestIndexFindingBuilder withMessage(String message) {
        detachedFinding.withMessage(message);
        return this;
    }
    
    public TestIndexFindingBuilder withLocation(ElementLocation location) {
        detachedFinding.withLocation(location);
        return this;
    }
    
    public TestIndexFindingBuilder withLocation(String uniformPath) {
        detachedFinding.withLocation(uniformPath);
        return this;
    }
    
    public TestIndexFindingBuilder withStartAndEndOffsets(int startOffset, int endOffset) {
        detachedFinding.withStartAndEndOffsets(startOffset, endOffset);
        return this;
    }
    
    public TestIndexFindingBuilder withStartAndEndLine(int startLine, int endLine) {
        detachedFinding.withStartAndEndLine(startLine, endLine);
        return this;
    }
    
	public TestIndexFindingBuilder withGroupName(String groupName) {
		detachedFinding.withGroupName(groupName);
		return this;
	}

	public TestIndexFindingBuilder withStatementPathElement(StatementPathElement pathElement) {
		detachedFinding.withStatementPathElement(pathElement);
		return this;
	}

	public TestIndexFindingBuilder withFindingProperty(String key, Object property) {
		detachedFinding.withFindingProperty(key, property);
		return this;
	}

	/**
	 * Each call builds a fresh DetachedFinding from the current state of the wrapped builder.
	 */
	public IndexFinding build() {
		DetachedFinding builtDetachedFinding = detachedFinding.build();

		// The derived id is stored through withTypeId, so a later build call on the same builder
		// reuses it even if category or group changed in between.
		if (typeId == null) {
			withTypeId(IndexFinding.makeFindingTypeId(builtDetachedFinding.getCategoryName(), builtDetachedFinding.getGroupName()));
		}
		return new IndexFinding(builtDetachedFinding, analysisTimestamp, typeId);
	}
}
