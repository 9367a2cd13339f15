package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import org.solmerio.lib.commons.string.StringUtils;

/** Short version of a {@link ServiceLog}. */
public class ShortServiceLog extends ShortLogEntryBase {

	/** Target string. */
	@JsonProperty("target")
	private final String target;

	/** HttpMethod string. */
	@JsonProperty("httpMethod")
	private final String httpMethod;

	/** Username string */
	@JsonProperty("username")
	private final String username;

	/** Java String containing the parameters. */
	@JsonProperty("parameters")
	private final String parameters;

	/** */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShortServiceLog(long timestamp, String target, String httpMethod,
			String username, String parameters, int errorCount,
			int warningCount, String projectName) {
		// The constructor takes username before parameters. Callers must keep that argument order,
		// because both are Strings and would silently swap.
		super(timestamp, errorCount, warningCount, projectName);
		this.target = target;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.username = username;
	}

	/** Getter for target. */
	public String getTarget() {
		return target;
	}

	/** Getter for httpMethod. */
	public String getHttpMethod() {
		return httpMethod;
	}

	/** Getter for parameters. */
	public String getParameters() {
		return parameters;
	}

	/** Getter for username. */
	public String getUsername() {
		return username;
	}

	/** Returns the string representation of this object. */
	@Override
	public String toString() {
		// The parts are joined in the order method, target, project, parameters, username, which
		// differs from the constructor order. The counts are not included.
		return StringUtils.concat(Arrays.asList(httpMethod, target,
				getProjectName(), parameters, username));
	}
}
