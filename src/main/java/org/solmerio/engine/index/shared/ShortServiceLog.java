/*
 * Summarizes one service call: target, HTTP method, username and parameters, added to the base
 * timestamp, counts and project name. The Jackson creator names each argument by shared property
 * constants, which ShortCriticalEventLog reuses for its own creator. The four fields extend the
 * base filter criteria and formatted text instead of replacing them, so base parts always come
 * first.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.stream.Stream;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A short version of a service log.
 */
public class ShortServiceLog extends ShortLogEntryBase {

	/** Property name */
	protected static final String TARGET_PROPERTY_NAME = "target";

	/** Property name */
	protected static final String HTTP_METHOD_PROPERTY_NAME = "httpMethod";

	/** Property name */
	protected static final String USERNAME_PROPERTY_NAME = "username";

	/** Property name */
	protected static final String PARAMETERS_PROPERTY_NAME = "parameters";

	@JsonProperty(TARGET_PROPERTY_NAME)
	private final String target;

	@JsonProperty(HTTP_METHOD_PROPERTY_NAME)
	private final String httpMethod;

	@JsonProperty(USERNAME_PROPERTY_NAME)
	private final String username;

	@JsonProperty(PARAMETERS_PROPERTY_NAME)
	private final String parameters;

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public ShortServiceLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(TARGET_PROPERTY_NAME) String target,
			@JsonProperty(HTTP_METHOD_PROPERTY_NAME) String httpMethod,
			@JsonProperty(USERNAME_PROPERTY_NAME) String username,
			@JsonProperty(PARAMETERS_PROPERTY_NAME) String parameters,
			@JsonProperty(ERROR_COUNT_PROPERTY_NAME) int errorCount,
			@JsonProperty(WARNING_COUNT_PROPERTY_NAME) int warningCount,
			@JsonProperty(PROJECT_NAME_PROPERTY_NAME) String projectName) {
		// The base class stores timestamp, counts and project name; only the four service-specific
		// strings are kept here, and any of them may be null.
		super(timestamp, errorCount, warningCount, projectName);
		this.target = target;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.username = username;
	}

	/** Returns the service target. */
	public String getTarget() {
		return target;
	}

	/** Returns the http method. */
	public String getHttpMethod() {
		return httpMethod;
	}

	/** Returns the parameters. */
	public String getParameters() {
		return parameters;
	}

	/** Returns the username. */
	public String getUsername() {
		return username;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Joins method, target, project, parameters and username through StringUtils.concat;
		// unlike getFormattedLogEntry it carries no timestamp or counts.
		return StringUtils.concat(
				Arrays.asList(httpMethod, target, getProjectName(), parameters, username));
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// Base criteria come first (timestamp digits, project, Date.toString of the timestamp),
		// then the four service fields; matches skips null entries.
		return Stream.concat(
				super.getFilterCriteria(),
				Stream.of(target, httpMethod, username, parameters));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder stringBuilder) {
		super.appendFields(stringBuilder);
		// Fields print in the order target, method, parameters, username, which differs from the
		// method-first order of toString; null fields print as "null".
		stringBuilder.append(target).append(" ");
		stringBuilder.append(httpMethod).append(" ");
		stringBuilder.append(parameters).append(" ");
		stringBuilder.append(username).append(" ");
	}
}
