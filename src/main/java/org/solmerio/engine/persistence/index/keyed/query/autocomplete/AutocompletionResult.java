package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The result of an autocompletion query. */
@ExportToTypeScript
public class AutocompletionResult {

	/**
	 * These property names are shared by the field annotations and the JSON creator, so serialized
	 * and deserialized names stay the same.
	 */
	private static final String SUGGESTIONS_JSON_PROPERTY_NAME = "suggestions";

	private static final String COMPLETION_REMOVAL_SIZE_JSON_PROPERTY_NAME = "completionRemovalSize";

	/**
	 * The number of characters at the end of the query that have to be removed before a suggestion is inserted. This
	 * is 0 if nothing needs to be removed.
	 */
	@JsonProperty(COMPLETION_REMOVAL_SIZE_JSON_PROPERTY_NAME)
	private final int completionRemovalSize;

	/** The suggestions for completing the query. */
	@JsonProperty(SUGGESTIONS_JSON_PROPERTY_NAME)
	private final List<String> suggestions;

	/** Constructor */
	@JsonCreator
	public AutocompletionResult(@JsonProperty(SUGGESTIONS_JSON_PROPERTY_NAME) List<String> suggestions,
			@JsonProperty(COMPLETION_REMOVAL_SIZE_JSON_PROPERTY_NAME) int completionRemovalSize) {
		// The suggestion list is stored as given, without a copy.
		this.suggestions = suggestions;
		this.completionRemovalSize = completionRemovalSize;
	}

	/**
	 * The number of characters at the end of the query that have to be removed before a suggestion is inserted. This
	 * is 0 if nothing needs to be removed.
	 */
	public int getCompletionRemovalSize() {
		return completionRemovalSize;
	}

	/** The suggestions for completing the query. */
	public List<String> getSuggestions() {
		return suggestions;
	}
}
