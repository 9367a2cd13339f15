package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for classes that can offer suggestions for completing a query string.
 * 
 */
public abstract class QueryAutocompleterBase {

	/** Matches valid identifiers. Allows trailing () for map functions. */
	private static final Pattern VALID_IDENTIFIER_PATTERN = Pattern.compile("[\\p{L}\\p{Digit}-]+(\\(\\))?");

	/** Matches characters that need to be escaped within a quoted suggestion. */
	private static final Pattern ESCAPED_CHARACTER_PATTERN = Pattern.compile("['\\\\]");

	/** The maximum number of suggestions offered. */
	private final int maxSuggestions;

	/** Constructor */
	protected QueryAutocompleterBase(int maxSuggestions) {
		this.maxSuggestions = maxSuggestions;
	}

	/** Returns a list of attribute names starting with the given prefix. */
	protected abstract List<String> getAttributesStartingWith(String prefix);

	/** Returns a list of values for the given attribute starting with the given prefix. */
	protected abstract List<String> getValuesStartingWith(String attributeName, String prefix);

	/** Returns a list of arguments for the given function at argument index starting with the given prefix. */
	protected abstract List<String> getFunctionArgumentsStartingWith(EQueryTokenType functionKeyword, int argumentIndex,
			String prefix);

	/** Returns completion suggestions for the query. */
	public AutocompletionResult getSuggestions(String query) {
		try {
			QueryAutocompletionHelper suggester = new QueryAutocompletionHelper(this, query);

			List<String> suggestions = suggester.getSuggestions();
			// Sorting ignores surrounding single quotes and letter case.
			suggestions = CollectionUtils.sort(suggestions, (lhs, rhs) -> {
				String sanitizedLhs = StringUtils.unwrap(lhs, "'");
				String sanitizedRhs = StringUtils.unwrap(rhs, "'");
				return sanitizedLhs.compareToIgnoreCase(sanitizedRhs);
			});
			// Truncation happens after sorting, so the alphabetically first maxSuggestions entries
			// are kept.
			if (suggestions.size() > maxSuggestions) {
				suggestions = suggestions.subList(0, maxSuggestions);
			}
			// Escaping comes last, so that sorting and truncation work on the raw values.
			suggestions = CollectionUtils.map(suggestions, QueryAutocompleterBase::escapeSuggestions);
			return new AutocompletionResult(suggestions, suggester.getCompletionRemovalSize());
		} catch (QueryParsingException e) {
			// An unlexable query yields an empty result with nothing to remove.
			return new AutocompletionResult(Collections.emptyList(), 0);
		}
	}

	/**
	 * Escapes the given suggestion such that it can be inserted as a suggestion into the query without breaking the
	 * syntax.
	 */
	private static String escapeSuggestions(String value) {
		// "currentUser()" matches the identifier pattern but is still quoted, so it is inserted as
		// a literal value rather than as a function call.
		if (!VALID_IDENTIFIER_PATTERN.matcher(value).matches() || StringUtils.equals(value, "currentUser()")) {
			StringBuilder builder = new StringBuilder();
			builder.append("'");
			Matcher matcher = ESCAPED_CHARACTER_PATTERN.matcher(value);
			while (matcher.find()) {
				// Each quote or backslash gets a leading backslash. quoteReplacement keeps
				// appendReplacement from reading that backslash as an escape itself.
				matcher.appendReplacement(builder, Matcher.quoteReplacement("\\" + matcher.group()));
			}
			matcher.appendTail(builder);
			builder.append("'");
			return builder.toString();
		}
		return value;
	}
}
