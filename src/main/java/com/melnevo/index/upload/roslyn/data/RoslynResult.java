package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/** A result (diagnostic) of a Roslyn analysis run: rule, message and locations. */
public class RoslynResult {

	/** The id of the rule, e.g. CA1822. */
	@JsonProperty("ruleId")
	private String ruleId;

	/** The message: a string (SARIF 1) or an object with a text (SARIF 2). */
	@JsonProperty("message")
	private @Nullable Object message;

	/** The locations of the result. */
	@JsonProperty("locations")
	private @Nullable List<RoslynLocation> locations;

	/** Returns the rule id. */
	public String getRuleId() {
		return ruleId;
	}

	/** Returns the message text or <code>null</code>. */
	public String getMessage() {
		if (message instanceof Map) {
			Object text = ((Map<?, ?>) message).get("text");
			if (text == null) {
				return null;
			}
			return String.valueOf(text);
		}
		if (message == null) {
			return null;
		}
		return String.valueOf(message);
	}

	/** Returns the locations or <code>null</code> if the result has none. */
	public List<RoslynLocation> getLocations() {
		return locations;
	}

	@Override
	public String toString() {
		return ruleId + ": " + getMessage();
	}
}
