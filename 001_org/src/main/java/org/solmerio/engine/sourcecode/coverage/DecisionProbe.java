package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Represents a decision in the control flow. */
@ExportToJavaScript
public class DecisionProbe extends CoverageProbeBase {
	/** Serial version id. */
	private static final long serialVersionUID = 1;

	/** Execution count for the true branch. */
	@JsonProperty("trueExecutionCount")
	private final int trueExecutionCount;

	/** Execution count for the false branch. */
	@JsonProperty("falseExecutionCount")
	private final int falseExecutionCount;

	/** List of configurations. */
	@JsonProperty("configurations")
	private final List<DecisionProbeConfiguration> configurations = new ArrayList<DecisionProbeConfiguration>();

	/** List of conditions. */
	@JsonProperty("conditions")
	private final List<McDcCondition> conditions = new ArrayList<McDcCondition>();

	/** Creates a new probe. */
	public DecisionProbe(int line, int trueExecutionCount,
			int falseExecutionCount) {
		// The branch counts are fixed here, while conditions and configurations are added
		// afterwards and change the coverable and covered counts.
		super(line);
		this.trueExecutionCount = trueExecutionCount;
		this.falseExecutionCount = falseExecutionCount;
	}

	/** Returns the execution count for the false branch. */
	public int getFalseExecutionCount() {
		return falseExecutionCount;
	}

	/** Returns the execution count for the true branch. */
	public int getTrueExecutionCount() {
		return trueExecutionCount;
	}

	/** Adds a configuration. */
	public void addConfiguration(DecisionProbeConfiguration configuration) {
		configurations.add(configuration);
	}

	/** Adds a condition. */
	public void addCondition(McDcCondition condition) {
		conditions.add(condition);
	}

	/** Returns the probe's conditions as an immutable list. */
	public UnmodifiableList<McDcCondition> getConditions() {
		// This is a view, so later additions to the probe show up in it.
		return CollectionUtils.asUnmodifiable(conditions);
	}

	/** Returns the probe's configurations as an immutable list. */
	public UnmodifiableList<DecisionProbeConfiguration> getConfigurations() {
		return CollectionUtils.asUnmodifiable(configurations);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("Decision in line "
				+ getLine() + "\n");

		result.append(StringUtils.concat(configurations, "\n"));
		result.append(StringUtils.concat(conditions, "\n"));

		return result.toString();
	}

	/** {@inheritDoc} */
	@Override
	public int getCoverableCount() {
		// The true branch, the false branch and one goal per condition; for example, 3 conditions
		// give 5 coverable items.
		return 2 + getConditions().size();
	}

	/** {@inheritDoc} */
	@Override
	public int getCoveredCount() {
		// Configurations do not affect coverage; only branches with a positive count and fulfilled
		// conditions count. For example, true=4, false=0 and 1 of 3 conditions fulfilled gives 2
		// of 5.
		int coveredCount = 0;

		if (trueExecutionCount > 0) {
			coveredCount++;
		}
		if (falseExecutionCount > 0) {
			coveredCount++;
		}

		for (McDcCondition condition : conditions) {
			if (condition.isFulfilled()) {
				coveredCount++;
			}
		}

		return coveredCount;
	}

}
