package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Represents a condition in a decision. 
 * 
 */
public class McDcCondition implements Serializable {

	/** Serial version id. */
	private static final long serialVersionUID = 1;
	
	/** A textual description of the condition. */
	@JsonProperty("description")
	private final String description;	
	
	/** The truth value of this condition. */
	@JsonProperty("fulfilled")
	private boolean fulfilled;

	/** Creates a new condition. */
	@JsonCreator
	public McDcCondition(@JsonProperty("fulfilled") boolean fulfilled,
			@JsonProperty("description") String description) {
		// This flag is the only thing DecisionProbe looks at when counting a condition as covered.
		this.fulfilled = fulfilled;
		this.description = description;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}
	
	/** Returns the truth value of this condition. */
	public boolean isFulfilled() {
		return fulfilled;
	}
	
	/** Sets the truth value of this condition. */
	public void setFulfilled(boolean fulfilled) {
		this.fulfilled = fulfilled;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// For example, a fulfilled condition "x > 0" prints as "+ (x > 0)" and an unfulfilled one
		// as "- (x > 0)".
		if (fulfilled) {
			result.append("+");
		} else {
			result.append("-");
		}
		result.append(" (" + description + ")");
		return result.toString();
	}
	
}
