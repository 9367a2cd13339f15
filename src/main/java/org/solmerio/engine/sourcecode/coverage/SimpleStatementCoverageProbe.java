package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Coverage probe for a statement.
 */
@ExportToJavaScript
public class SimpleStatementCoverageProbe extends CoverageProbeBase {
	/** Serial version id. */
	private static final long serialVersionUID = 1;

	/** The execution count of the statement. */
	@JsonProperty("executionCount")
	private int executionCount;

	/** Creates a new line statement coverage. */
	@JsonCreator
	public SimpleStatementCoverageProbe(@JsonProperty("line") int line,
			@JsonProperty("executionCount") int executionCount) {
		// The count is not checked, so zero and negative counts are both treated as uncovered.
		super(line);
		this.executionCount = executionCount;
	}

	/** Returns the execution count of the statement. */
	public int getExecutionCount() {
		return executionCount;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "line " + getLine() + " executed " + executionCount + " times";
	}

	/** {@inheritDoc} */
	@Override
	public int getCoverableCount() {
		return 1;
	}

	/** {@inheritDoc} */
	@Override
	public int getCoveredCount() {
		// The result is only ever 0 or 1, matching the single coverable item.
		if (executionCount > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Adds the execution count of the given statement probe to this one. Returns
	 * whether this probe became covered by the merge.
	 */
	@Override
	public boolean mergeWith(CoverageProbeBase source) {
		CCSMAssert.isInstanceOf(source, SimpleStatementCoverageProbe.class);
		int coveredCountBefore = getCoveredCount();
		executionCount += ((SimpleStatementCoverageProbe) source).executionCount;
		return getCoveredCount() != coveredCountBefore;
	}

}
