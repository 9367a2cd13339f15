/*
 * Holds an external command and the environment variables read from server options, and turns them
 * into one shell-style command line with each variable assigned inline before the command.
 * retrieve builds an instance only when a definition with a non-empty command is configured.
 * createCommand can then be called any number of times, because the instance is immutable.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.authenticate.aws.AwsCredentialProcessVariableDefinition;
import com.melnevo.core.authenticate.aws.AwsCredentialsProcessDefinition;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains all data points required to create an external credentials process definition
 */
public class CredentialsProcess {

	private final String baseCommand;
	private final UnmodifiableMap<String, String> environmentVariables;
	private final Pattern quoteEscapePattern = Pattern.compile("\"");

	private CredentialsProcess(String baseCommand, UnmodifiableMap<String, String> environmentVariables) {
		this.baseCommand = baseCommand;
		this.environmentVariables = environmentVariables;
	}

	/** Retrieves the definition of the external credential process */
	public static Optional<CredentialsProcess> retrieve(ServerOptionIndex instanceOptionIndex) throws StorageException {
		var definition =
				ServerOptionRegistry.getInstance()
						.getServerOption(
								"aws.credentials.process.definition",
								AwsCredentialsProcessDefinition.class,
								instanceOptionIndex
						);
		// No definition, or an empty command, means no credentials process, which callers receive
		// as an empty Optional.
		if (definition == null) {
			return Optional.empty();
		}
		String baseCommand = definition.command;
		if (StringUtils.isEmpty(baseCommand)) {
			return Optional.empty();
		}
		// Each variable option contributes its name and value; Collectors.toMap throws on two
		// variables with the same name or on a null value.
		Map<String, String> variables = ServerOptionRegistry
				.getInstance()
				.getServerMultiOptionAll("aws.credentials.process.variable", instanceOptionIndex)
				.values()
				.stream()
				.map(o -> (AwsCredentialProcessVariableDefinition) o)
				.collect(Collectors.toMap(v -> v.name, v -> v.value));
		return Optional.of(new CredentialsProcess(baseCommand, new UnmodifiableMap<>(variables)));
	}

	/**
	 * Creates the command based on the provided user and server information.
	 */
	public String createCommand() {
		// Example: variable REGION with value a"b and command fetch-creds give REGION="a\"b"
		// fetch-creds. Variables are joined in the map's iteration order, and with no variables
		// the result starts with a single space before the command.
		String variableString = environmentVariables.entrySet().stream()
				.map(e -> String.format("%s=\"%s\"", e.getKey(), escapeQuotes(e.getValue())))
				.collect(Collectors.joining(" "));
		return String.format("%s %s", variableString, baseCommand);
	}

	/** Escapes double quotes in the value with a backslash. */
	private String escapeQuotes(String value) {
		return quoteEscapePattern.matcher(value).replaceAll("\\\\\"");
	}
}
