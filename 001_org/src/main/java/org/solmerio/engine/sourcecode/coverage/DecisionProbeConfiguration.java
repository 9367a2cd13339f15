package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

/** 
 * Represents a decision configuration. 
 * 
 */
public class DecisionProbeConfiguration implements Serializable {

	/** Serial version id. */
	private static final long serialVersionUID = 1;
	
	/** The number of executions. */
	private final int executionCount;

	/** A textual description of the configuration. */
	private final String description;

	/** The value for the decision. */
	private final boolean decisionValue;


	/** Creates a new configuration. */
	public DecisionProbeConfiguration(boolean decisionValue, int executionCount, String description) {
		// The values are stored unchecked, so a negative count or a null description is kept as
		// given.
		this.decisionValue = decisionValue;
		this.description = description;
		this.executionCount = executionCount;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}
	
	/** Returns the decision value for this configuration. */
	public boolean getDecisionValue() {
		return decisionValue;
	}

	/** Returns the number of executions.	 */
	public int getExecutionCount() {
		return executionCount;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The decision value is not part of the text; for example, 3 executions of "a && b" give
		// "3(a && b)".
		return executionCount + "(" + description + ")"; 
	}
	
}
