package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Exception indicating that a particular keyword was expected but could not be
 * found.
 *
 */
public class ExpectedTypeNotFoundException extends QueryParsingException {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** Keywords which were expected. */
	private final Set<EQueryTokenType> expectedKeywords;

	/** Constructor. */
	public ExpectedTypeNotFoundException(EQueryTokenType expectedKeywords, QueryToken actualToken) {
		// Set.of throws on a null keyword.
		this(Set.of(expectedKeywords), actualToken);
	}

	/** Constructor. */
	public ExpectedTypeNotFoundException(Set<EQueryTokenType> expectedKeywords,
			QueryToken actualToken) {
		super(getMessage(expectedKeywords, actualToken), actualToken);
		// EnumSet.copyOf rejects an empty plain Set, so at least one expected keyword is required.
		this.expectedKeywords = EnumSet.copyOf(expectedKeywords);
	}

	/** Generates a correct message for the given expected types and actual token. */
	private static String getMessage(Set<EQueryTokenType> expectedKeywords, QueryToken actualToken) {
		return "Expected keyword "
				+ expectedKeywords.stream().map(keyword -> "<" + keyword + ">")
						.collect(StringUtils.joiningDifferentLastDelimiter(", ", " or "))
				+ " but received " + actualToken.toString();
	}

	/** Returns the expected keywords. */
	public Set<EQueryTokenType> getExpectedKeywords() {
		// A fresh copy on every call keeps the stored set unchanged by callers.
		return EnumSet.copyOf(expectedKeywords);
	}
}
