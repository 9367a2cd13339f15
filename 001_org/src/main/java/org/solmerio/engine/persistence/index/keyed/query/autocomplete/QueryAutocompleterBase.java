package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class implements the logic around completing a user-entered query string. This class serves as a mostly
 * "pure" logic class and uses two abstract methods to fetch actual values.
 */
public abstract class QueryAutocompleterBase {

	/** All identifier strings that match this pattern do not require any quoting. */
	private static final Pattern VALID_IDENTIFIER_PATTERN = Pattern.compile("[\\p{L}\\p{Digit}-]+");

	/** Matches all characters that need to be escaped inside a string literal. */
	private static final Pattern ESCAPED_CHARACTER_PATTERN = Pattern.compile("['\\\\]");

	/**
	 * After computing a potentially long list of suggestions, which is sorted alphabetically, only the first
	 * maxSuggestions many are returned.
	 */
	protected final int maxSuggestions;

	/** Constructs a new autocompleter instance. */
	protected QueryAutocompleterBase(int maxSuggestions) {
		this.maxSuggestions = maxSuggestions;
	}

	/**
	 * Returns all available attribute names that start with the given prefix. If an empty string is passed, all
	 * available attributes must be returned.
	 */
	protected abstract List<String> getAttributesStartingWith(String prefix);

	/**
	 * Returns all known values for an attribute name that start with the given prefix. If an empty string is passed,
	 * all known values must be returned.
	 */
	protected abstract List<String> getValuesStartingWith(String attributeName, String prefix);

	/**
	 * Computes suggestions for a search query. This methods internally performs all cleanup and quoting operations
	 * necessary to provide proper suggestions for a given query.
	 */
	public AutocompletionResult getSuggestions(String query) {
		try {
			QueryAutocompletionHelper suggester = new QueryAutocompletionHelper(this, query);
			List<String> suggestions = suggester.getSuggestions();
			// Sorting comes before truncation, so the first maxSuggestions in alphabetical order
			// are kept. Escaping has not happened yet, so only quotes already in a value are seen
			// here.
			suggestions = CollectionUtils.sort(suggestions, (lhs, rhs) -> {
				// the suggestions may or may not be quoted, and we want to avoid being
			    // confused by the quotes, which is why we remove them before ordering
				String sanitizedLhs = StringUtils.unwrap(lhs, "'");
				String sanitizedRhs = StringUtils.unwrap(rhs, "'");
				return sanitizedLhs.compareToIgnoreCase(sanitizedRhs);
			});
			// maxSuggestions of 0 gives an empty list. A negative value makes subList throw.
			if (suggestions.size() > maxSuggestions) {
				suggestions = suggestions.subList(0, maxSuggestions);
			}
			
			// Only the kept suggestions are escaped and quoted.
			suggestions = CollectionUtils.map(suggestions, QueryAutocompleterBase::escapeSuggestions);
			return new AutocompletionResult(suggestions, suggester.getCompletionRemovalSize());
		} catch (QueryParsingException e) {
			// A query that cannot be lexed yields no suggestions and a removal size of 0.
			return new AutocompletionResult(Collections.emptyList(), 0);
		}
	}

	/** Escapes and quotes the suggestions text string. */
	private static String escapeSuggestions(String value) {
		// Letters, digits and '-' pass unchanged, e.g. foo-1. Anything else is quoted: a b becomes
		// 'a b' and it's becomes 'it\'s'. An empty value does not match the pattern and becomes
		// ''.
		if (VALID_IDENTIFIER_PATTERN.matcher(value).matches()) {
			return value;
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append("'");
		Matcher matcher = ESCAPED_CHARACTER_PATTERN.matcher(value);
		while (matcher.find()) {
			// quoteReplacement is needed because appendReplacement would otherwise treat the
			// backslash as its own escape character.
			matcher.appendReplacement(buffer, Matcher.quoteReplacement("\\" + matcher.group()));
		}

		matcher.appendTail(buffer);
		buffer.append("'");
		return buffer.toString();
	}

}
