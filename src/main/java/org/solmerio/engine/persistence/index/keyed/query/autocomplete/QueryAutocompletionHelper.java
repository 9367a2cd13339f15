package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Generates autocompletion suggestions based on the previous token of the query and given callbacks. */
class QueryAutocompletionHelper {

	/**
	 * This is the callback supplying attributes, values and function arguments.
	 */
	private final QueryAutocompleterBase autocompleter;

	/**
	 * The token list is mutable; a trailing partial literal is removed from it in the constructor.
	 */
	private final List<QueryToken> tokens;

	/** The prefix that is being completed. */
	private String completionPrefix = "";

	/**
	 * This is the character count from the start of the partial literal to the end of the query.
	 */
	private int completionRemovalSize = 0;

	/** Constructor */
	public QueryAutocompletionHelper(QueryAutocompleterBase autocompleter, String query) throws QueryParsingException {
		this.autocompleter = autocompleter;
		this.tokens = QueryLexer.tokenize(query);

		if (tokens.isEmpty()) {
			return;
		}
		QueryToken lastToken = CollectionUtils.getLast(tokens);
		// A trailing literal with no space after it is still being typed, so it becomes the
		// prefix. For the query "a = fo", the prefix is "fo" and 2 characters get removed.
		if (lastToken.getType() == EQueryTokenType.LITERAL && !query.endsWith(" ")) {
			tokens.remove(tokens.size() - 1);
			completionPrefix = lastToken.getText();
			completionRemovalSize = query.length() - lastToken.getPosition();
		}
	}

	/** Returns a list of completion suggestions for the given query. */
	public List<String> getSuggestions() {
		if (tokens.isEmpty()) {
			return getAttributeSuggestions();
		}

		String containedQueryAttribute = findContainsQueryAttribute();
		if (containedQueryAttribute != null) {
			return getValueSuggestions(containedQueryAttribute);
		}

		QueryToken lastToken = CollectionUtils.getLast(tokens);

		switch (lastToken.getType()) {
		case PAREN_OPEN:
			return getSuggestionsAfterOpenParen();

		case AND:
		case OR:
		case NOT:
			return getAttributeSuggestions();

		case EQUALS:
		case GREATER_THAN:
		case GREATER_THAN_OR_EQUAL:
		case SMALLER_THAN:
		case SMALLER_THAN_OR_EQUAL:
		case LIKE:
			return getValueSuggestionAfterBasicOperator();

		case BRACKET_OPEN:
		case COMMA:
			return getValueSuggestionsAfterOpenBracketOrComma();

		default:
			return Collections.emptyList();
		}
	}

	/** Returns suggestions for completions after an opening parentheses. */
	private List<String> getSuggestionsAfterOpenParen() {
		// A parenthesis at the very start groups expressions, so an attribute is expected.
		if (tokens.size() <= 1) {
			return getAttributeSuggestions();
		}

		if (CollectionUtils.endsWith(tokens, QueryToken::getType, EQueryTokenType.ISSUE_QUERY,
				EQueryTokenType.PAREN_OPEN)) {
			// completion for the first argument of an issue query function
			return autocompleter.getFunctionArgumentsStartingWith(EQueryTokenType.ISSUE_QUERY, 0, completionPrefix);
		}

		QueryToken secondToLastToken = tokens.get(tokens.size() - 2);
		if (secondToLastToken.getType() != EQueryTokenType.LITERAL
				&& secondToLastToken.getType() != EQueryTokenType.QUERY) {
			return getAttributeSuggestions();
		}

		// A literal or QUERY before the parenthesis is treated as a function name and its first
		// argument is suggested. After an in operator, attributes are offered as well.
		List<String> result = new ArrayList<>(autocompleter.getFunctionArgumentsStartingWith(secondToLastToken.getType(), 0, completionPrefix));
		if (tokens.size() > 2) {
			QueryToken thirdToLastToken = tokens.get(tokens.size() - 3);
			if (EQueryTokenType.isInOperator(thirdToLastToken.getType())) {
				result.addAll(getAttributeSuggestions());
			}
		}

		return result;
	}

	/** Returns suggestions for completions after an opening bracket or a comma. */
	private List<String> getValueSuggestionsAfterOpenBracketOrComma() {
		// The second argument of an issue query comes after its first literal and a comma.
		if (CollectionUtils.endsWith(tokens, QueryToken::getType, EQueryTokenType.ISSUE_QUERY, EQueryTokenType.PAREN_OPEN,
				EQueryTokenType.LITERAL, EQueryTokenType.COMMA)) {
			return autocompleter.getFunctionArgumentsStartingWith(EQueryTokenType.ISSUE_QUERY, 1, completionPrefix);
		}

		int index = tokens.size() - 1;
		// skip to opening bracket in set
		while (index >= 0
				&& (tokens.get(index).getType() == EQueryTokenType.COMMA || tokens.get(index).getType() == EQueryTokenType.LITERAL)) {
			index--;
		}

		// If the scan runs off the front of the list (index -1), the checks below return an empty
		// list.
		if (index >= 0 && tokens.get(index).getType() != EQueryTokenType.BRACKET_OPEN) {
			return Collections.emptyList();
		}

		// this is a set, find the first token before the in operator
		index -= 4;

		if (index >= 0 && tokens.get(index).getType() == EQueryTokenType.LITERAL) {
			return getValueSuggestions(tokens.get(index).getText());
		}

		return Collections.emptyList();
	}

	/**
	 * The number of characters at the end of the query that have to be removed before a suggestion is inserted. This
	 * is 0 if nothing needs to be removed.
	 */
	public int getCompletionRemovalSize() {
		return completionRemovalSize;
	}

	/**
	 * Finds the attribute left of a comparison operator, skipping a single NOT between them.
	 */
	private List<String> getValueSuggestionAfterBasicOperator() {
		int index = tokens.size() - 2;

		// The check index >= 1 makes sure a token is left before the NOT to hold the attribute.
		if (index >= 1 && tokens.get(index).getType() == EQueryTokenType.NOT) {
			index--;
		}

		if (index >= 0 && tokens.get(index).getType() == EQueryTokenType.LITERAL) {
			return getValueSuggestions(tokens.get(index).getText());
		}
		return Collections.emptyList();
	}

	/** Returns value suggestions for the given attribute. */
	private List<String> getValueSuggestions(String attributeName) {
		return autocompleter.getValuesStartingWith(attributeName, completionPrefix);
	}

	/**
	 * If the query ends with an open set after an in operator, e.g. {@code attribute in [a, b, }, the function returns
	 * {@code attribute} - or {@code null} otherwise.
	 */
	private String findContainsQueryAttribute() {
		int index = tokens.size() - 1;

		// skip to opening bracket in set
		while (index >= 0 && isSetToken(index)) {
			index--;
		}

		// A bracket counts as a set only when an in operator comes right before it and at least
		// one token comes before that.
		if (index >= 2 && tokens.get(index).getType() == EQueryTokenType.BRACKET_OPEN
				&& EQueryTokenType.isInOperator(tokens.get(index - 1).getType())) {
			// this is a set, find the first token before the in operator
			index -= 2;

			if (index >= 1 && tokens.get(index).getType() == EQueryTokenType.NOT) {
				index--;
			}

			if (index >= 0 && tokens.get(index).getType() == EQueryTokenType.LITERAL) {
				return tokens.get(index).getText();
			}
		}

		return null;
	}

	/** Checks if the current token is a separator or literal. */
	private boolean isSetToken(int index) {
		EQueryTokenType type = tokens.get(index).getType();
		return type == EQueryTokenType.COMMA || type == EQueryTokenType.LITERAL;
	}

	/** Generates suggestion for all attributes starting with the current prefix. */
	private List<String> getAttributeSuggestions() {
		return autocompleter.getAttributesStartingWith(completionPrefix);
	}
}
