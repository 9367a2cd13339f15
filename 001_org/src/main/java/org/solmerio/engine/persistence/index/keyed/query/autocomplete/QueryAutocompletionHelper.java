package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class supports auto-completion of a query string with the current cursor position at the end of the string.
 */
/* package */ class QueryAutocompletionHelper {

	/** The autocompleter back-reference, used to query suggestions. */
	private final QueryAutocompleterBase autocompleter;

	/** The list of perfectly parsed tokens. */
	private final List<QueryToken> tokens;

	/**
	 * The prefix of the cursor prefix, which was removed during parsing, that is,
	 * the part of the last token preceeding the cursor that is not a completed
	 * token.
	 */
	private String completionPrefix = "";

	/**
	 * The number of suffix characters that have to be removed from the search query
	 * before it can be augmented with one of the suggestions. This is, for example,
	 * due to the fact that string literals must be fully quoted before appending a
	 * new token, which would thus also force the end of any existing token, with
	 * the consequences being that we need to remove the already existing quote
	 * characters.
	 */
	private int completionRemovalSize = 0;

	/** Executes auto completion for the given query. */
	public QueryAutocompletionHelper(QueryAutocompleterBase autocompleter, String query) throws QueryParsingException {
		this.autocompleter = autocompleter;

		// A lexing failure is thrown from here and turned into an empty result by the caller.
		tokens = QueryLexer.tokenize(query);
		// An empty or blank query leaves the prefix empty, so every attribute is suggested.
		if (tokens.isEmpty()) {
			return;
		}
		
		QueryToken lastToken = CollectionUtils.getLast(tokens);
		// A literal touching the end of the query is a word still being typed, so it becomes the
		// prefix. After a trailing space it counts as complete, and suggestions follow it instead.
		if (lastToken.getType() == EQueryTokenType.LITERAL && !query.endsWith(" ")) {
			tokens.remove(tokens.size() - 1);
			completionPrefix = lastToken.getText();
			// Measured from the token start to the query end, so quotes are included. E.g. a token
			// at 8 in a 10-character query gives 2.
			completionRemovalSize = query.length() - lastToken.getPosition();
		}
	}

	/** Returns a list of possible suggestions for the completion. */
	public List<String> getSuggestions() {
		if (tokens.isEmpty()) {
			return getAttributeSuggestions();
		}

		// This runs before the last-token switch, because inside "attr IN [ ..." the last token is
		// a literal or comma, and the switch would offer nothing.
		String containedQueryAttribute = findContainsQueryAttribute();
		if (containedQueryAttribute != null) {
			return getValueSuggestions(containedQueryAttribute);
		}

		QueryToken lastToken = CollectionUtils.getLast(tokens);
		switch (lastToken.getType()) {
		case AND:
		case OR:
		case NOT:
		case PAREN_OPEN:
			return getAttributeSuggestions();

		case EQUALS:
		case GREATER_THAN:
		case GREATER_THAN_OR_EQUAL:
		case SMALLER_THAN:
		case SMALLER_THAN_OR_EQUAL:
		case LIKE:
			return getValueSuggestionAfterBasicOperator();

		// in other cases we have no suggestions
		default:
			return Collections.emptyList();
		}
	}

	/** @see #completionRemovalSize */
	public int getCompletionRemovalSize() {
		return completionRemovalSize;
	}

	/**
	 * Returns a list of value completion suggestions for the case of matching the
	 * last two tokens against an attribute comparison.
	 */
	private List<String> getValueSuggestionAfterBasicOperator() {
		// The last token is the operator, so this is the token in front of it.
		int index = tokens.size() - 2;
		// index >= 1 ensures a token, the attribute, still precedes the NOT. E.g. tokens x, NOT, =
		// lead to x.
		if (index >= 1 && tokens.get(index).getType() == EQueryTokenType.NOT) {
			// we are dealing with a negation
			index -= 1;
		}

		if (index >= 0 && tokens.get(index).getType() == EQueryTokenType.LITERAL) {
			return getValueSuggestions(tokens.get(index).getText());
		}

		return Collections.emptyList();
	}

	/** Returns a list of value completion suggestions for the given attribute. */
	private List<String> getValueSuggestions(String attributeName) {
		return autocompleter.getValuesStartingWith(attributeName, completionPrefix);
	}

	/**
	 * Returns the attribute name of a contains query, or <code>null</code> if no
	 * such attribute could be found.
	 */
	private String findContainsQueryAttribute() {
		int index = tokens.size() - 1;
		// Steps back over the set's literals and commas to reach the opening bracket.
		while (index >= 0 && isSetToken(index)) {
			index--;
		}

		// At least attribute, IN and bracket are needed, hence index >= 2.
		if (index < 2 || tokens.get(index).getType() != EQueryTokenType.BRACKET_OPEN
				|| tokens.get(index - 1).getType() != EQueryTokenType.IN) {
			return null;
		}

		// the attribute token is directly before the IN, unless there is a NOT token in
		// between to consider
		index -= 2;
		if (index >= 1 && tokens.get(index).getType() == EQueryTokenType.NOT) {
			index--;
		}

		if (index >= 0 && tokens.get(index).getType() == EQueryTokenType.LITERAL) {
			return tokens.get(index).getText();
		}

		return null;
	}

	/** Checks if the token is one of the allowed contains-set tokens. */
	private boolean isSetToken(int index) {
		EQueryTokenType type = tokens.get(index).getType();
		return type == EQueryTokenType.COMMA || type == EQueryTokenType.LITERAL;
	}

	/** Returns a list of possible attribute name completions. */
	private List<String> getAttributeSuggestions() {
		return autocompleter.getAttributesStartingWith(completionPrefix);
	}

}
