package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * This class represents a single result from the autocompletion. It contains a
 * list of possible suggestions for the completion, as well as an indication on
 * which results are affected by the autocompletion.
 */
public class AutocompletionResult {

	/**
	 * The possible suggestions for the autocompletion. The suggestions are properly
	 * escaped and quoted, if needed.
	 */
	@JsonProperty("suggestions")
	private final List<String> suggestions;

	/**
	 * The number of suffix characters that have to be removed from the search query
	 * before it can be augmented with one of the suggestions. This is, for example,
	 * due to the fact that string literals must be fully quoted before appending a
	 * new token, which would thus also force the end of any existing token, with
	 * the consequences being that we need to remove the already existing quote
	 * characters.
	 */
	@JsonProperty("completionRemovalSize")
	private final int completionRemovalSize;

	/** Constructs a new result instance. */
	public AutocompletionResult(List<String> suggestions, int completionRemovalSize) {
		// The list is stored as given, not copied, so later changes to it by the caller show up in
		// this result and in its JSON form.
		this.suggestions = suggestions;
		this.completionRemovalSize = completionRemovalSize;
	}

	/** @see #completionRemovalSize */
	public int getCompletionRemovalSize() {
		return completionRemovalSize;
	}

	/** @see #suggestions */
	public List<String> getSuggestions() {
		// Returns the stored list itself, not a copy.
		return suggestions;
	}

}
