package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * An execution unit from a coverage report: a unit of test execution (such as
 * a test suite run) whose coverage is recorded as a whole, identified by its
 * uniform path.
 */
public class ExecutionUnit implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the execution unit. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Constructor. */
	@JsonCreator
	public ExecutionUnit(@JsonProperty("uniformPath") String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the execution unit. */
	public String getUniformPath() {
		return uniformPath;
	}
}
