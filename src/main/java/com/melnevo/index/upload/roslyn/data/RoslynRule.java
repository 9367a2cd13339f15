package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The description of a rule (diagnostic) in a Roslyn error log. Reads both SARIF 1 (descriptions as strings,
 * {@code defaultLevel} and {@code properties.isEnabledByDefault}) and SARIF 2 (descriptions as {@code {"text": ...}},
 * {@code defaultConfiguration} with {@code level} and {@code enabled}).
 */
public class RoslynRule implements IExternalToolRule {

	/** The SARIF level of rules whose findings are red. */
	private static final String ERROR_LEVEL = "error";

	/** The SARIF level of rules whose findings are yellow. */
	private static final String WARNING_LEVEL = "warning";

	/** The key of the text of a SARIF 2 message. */
	private static final String TEXT_KEY = "text";

	/** The rule id. */
	@JsonProperty("id")
	private String id;

	/** The short description: a string (SARIF 1) or a message object (SARIF 2). */
	@JsonProperty("shortDescription")
	private @Nullable Object shortDescription;

	/** The full description: a string (SARIF 1) or a message object (SARIF 2). */
	@JsonProperty("fullDescription")
	private @Nullable Object fullDescription;

	/** The default level (SARIF 1). */
	@JsonProperty("defaultLevel")
	private @Nullable String defaultLevel;

	/** Further properties, e.g. {@code isEnabledByDefault} (SARIF 1). */
	@JsonProperty("properties")
	private @Nullable Map<String, Object> properties;

	/** The default configuration with {@code level} and {@code enabled} (SARIF 2). */
	@JsonProperty("defaultConfiguration")
	private @Nullable Map<String, Object> defaultConfiguration;

	/** Returns the rule id. */
	@Override
	public String getId() {
		return id;
	}

	/** Sets the rule id, e.g. from the key the rule is listed under. */
	public void setId(String id) {
		this.id = id;
	}

	/** {@inheritDoc} Falls back to the id if the rule has no short description. */
	@Override
	public String getShortDescription() {
		String description = getText(shortDescription);
		if (description == null) {
			return id;
		}
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable String getFullDescription() {
		return getText(fullDescription);
	}

	/**
	 * {@inheritDoc} Rules disabled by default are {@link EFindingEnablement#OFF}, errors are red, warnings yellow; for
	 * other levels the finding's own assessment is used.
	 */
	@Override
	public EFindingEnablement getFindingEnablement() {
		if (Boolean.FALSE.equals(getEnabledByDefault())) {
			return EFindingEnablement.OFF;
		}
		String level = getLevel();
		if (ERROR_LEVEL.equals(level)) {
			return EFindingEnablement.RED;
		}
		if (WARNING_LEVEL.equals(level)) {
			return EFindingEnablement.YELLOW;
		}
		return EFindingEnablement.AUTO;
	}

	/** Returns the default level of the rule, or <code>null</code>. */
	private @Nullable String getLevel() {
		if (defaultLevel != null) {
			return defaultLevel;
		}
		if (defaultConfiguration != null && defaultConfiguration.get("level") != null) {
			return String.valueOf(defaultConfiguration.get("level"));
		}
		return null;
	}

	/** Returns whether the rule is enabled by default, or <code>null</code> if the report does not say. */
	private @Nullable Boolean getEnabledByDefault() {
		if (properties != null && properties.get("isEnabledByDefault") instanceof Boolean) {
			return (Boolean) properties.get("isEnabledByDefault");
		}
		if (defaultConfiguration != null && defaultConfiguration.get("enabled") instanceof Boolean) {
			return (Boolean) defaultConfiguration.get("enabled");
		}
		return null;
	}

	/** Returns the text of a description given as string or as message object. */
	private static @Nullable String getText(@Nullable Object description) {
		if (description instanceof Map) {
			Object text = ((Map<?, ?>) description).get(TEXT_KEY);
			if (text == null) {
				return null;
			}
			return String.valueOf(text);
		}
		if (description == null) {
			return null;
		}
		return String.valueOf(description);
	}
}
