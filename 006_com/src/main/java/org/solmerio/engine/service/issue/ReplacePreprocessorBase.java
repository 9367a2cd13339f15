package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for replacing keywords in a query with their actual value.
 */
public abstract class ReplacePreprocessorBase implements IQueryPreprocessor {

	/**
	 * Returns the keyword that needs to be replaced.
	 */
	protected abstract String getKeyword();

	/**
	 * Inserts the replacement of the keyword at the given position into the query.
	 * 
	 * @param currentIndex
	 *            the position of the keyword in the query tokens
	 * @param originalTokens
	 *            the complete token list for the query
	 * @param targetTokens
	 *            the list the replacement should be added to
	 * @param encounteredValues
	 *            values encountered so far in this recursion branch
	 * @return the number of tokens following the keyword in the original query that were consumed by the replacement
	 *         (e.g. parentheses and parameters).
	 */
	protected abstract int insertReplacement(int currentIndex, List<QueryToken> originalTokens,
			List<QueryToken> targetTokens, Set<String> encounteredValues)
			throws StorageException, QueryParsingException;

	@Override
	public List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException, StorageException {
		return preprocessQuery(tokens, new HashSet<>());
	}

	/**
	 * Main preprocessor method. Replaces all occurrences of the keyword in the given token list.
	 * 
	 * @param originalTokens
	 *            the token list to process
	 * @param encounteredValues
	 *            values encountered in this recursion branch. Each replacement receives its own copy.
	 * @return the preprocessed token list
	 */
	protected List<QueryToken> preprocessQuery(List<QueryToken> originalTokens, Set<String> encounteredValues)
			throws QueryParsingException, StorageException {
		List<QueryToken> result = new ArrayList<>();
		for (int i = 0; i < originalTokens.size(); i++) {
			QueryToken token = originalTokens.get(i);
			if (isKeyword(token)) {
				// skip the tokens consumed by the replacement
				i += insertReplacement(i, originalTokens, result, new HashSet<>(encounteredValues));
			} else {
				result.add(token);
			}
		}
		return result;
	}

	/** Checks if the given token represents a keyword (case-insensitive). */
	private boolean isKeyword(QueryToken token) {
		// Only LITERAL tokens are matched, so the keyword text inside a string or another kind of
		// token is left as it is. The match ignores case, so "me" and "ME" are treated the same.
		return token.getType() == EQueryTokenType.LITERAL && getKeyword().equalsIgnoreCase(token.getText());
	}

	/**
	 * Extracts the parameter name from a parenthesized operator.
	 * 
	 * @param tokens
	 *            token list
	 * @param indexOffset
	 *            the index of the opening parenthesis in the list
	 */
	protected String extractParameterName(List<QueryToken> tokens, int indexOffset) throws QueryParsingException {
		// This expects exactly "(", one literal, ")" starting at indexOffset. The caller then
		// consumes three tokens after the keyword.
		assertTokenType(tokens, indexOffset, EQueryTokenType.PAREN_OPEN);
		assertTokenType(tokens, indexOffset + 1, EQueryTokenType.LITERAL);
		assertTokenType(tokens, indexOffset + 2, EQueryTokenType.PAREN_CLOSE);

		return tokens.get(indexOffset + 1).getText();
	}

	/**
	 * Asserts that the given token type is as expected.
	 * 
	 * @throws QueryParsingException
	 *             if the token type does not match.
	 */
	private void assertTokenType(List<QueryToken> tokens, int tokenIndex, EQueryTokenType expectedType)
			throws QueryParsingException {
		// An index past the end of the list fails the same way as a wrong token type, so a query
		// that is cut short raises a parsing error instead of an IndexOutOfBoundsException.
		if (tokenIndex < tokens.size() && tokens.get(tokenIndex).getType() == expectedType) {
			return;
		}

		throw new QueryParsingException("Expected token type " + expectedType + " after " + getKeyword(),
				new QueryToken[0]);
	}
}
