package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A query preprocessor which can replace a "keyword" in the query with some
 * other construct. The implementation must parse the parameters and generate a
 * replacement for that.
 */
public abstract class ReplacePreprocessorBase implements IQueryPreprocessor {
	/** Return the keyword to process. */
	protected abstract String getKeyword();

	/**
	 * Add the replacement to the input list. The index to process with this
	 * processing step is given. The replacement may have arguments that directly
	 * follow the keyword.
	 * 
	 * @return the number of additional tokens consumed from the input.
	 */
	protected abstract int insertReplacement(int index, List<QueryToken> inputTokens, List<QueryToken> outputTokens)
			throws StorageException, QueryParsingException;

	/** {@inheritDoc} */
	@Override
	public List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException, StorageException {
		List<QueryToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); ++i) {
			QueryToken token = tokens.get(i);
			if (isKeyword(token)) {
				// insertReplacement returns how many argument tokens after the keyword it
				// consumed. Skipping them keeps them out of the output. For example, for "kw (
				// name )" it returns 3, and the loop's ++i then moves past the closing paren.
				i += insertReplacement(i, tokens, result);
			} else {
				result.add(token);
			}
		}
		return result;
	}

	/** Check if the token is a valid preprocessor keyword. */
	private boolean isKeyword(QueryToken token) {
		// Only LITERAL tokens match, compared case-insensitively; tokens of other types with the
		// same text pass through unchanged.
		return token.getType() == EQueryTokenType.LITERAL && getKeyword().equalsIgnoreCase(token.getText());
	}

	/**
	 * Extract the name parameter given in parentheses after the keyword.
	 * 
	 * @param tokens
	 *            Query tokens.
	 * @param index
	 *            Start index for parsing.
	 * @return the parameter name.
	 * @throws QueryParsingException
	 *             if parameter has not expected token types
	 */
	protected String extractParameterName(List<QueryToken> tokens, int index) throws QueryParsingException {
		// Exactly "(" literal ")" must start at index. A caller using this consumes three tokens
		// after the keyword.
		assertTokenType(tokens, index, EQueryTokenType.PAREN_OPEN);
		assertTokenType(tokens, index + 1, EQueryTokenType.LITERAL);
		assertTokenType(tokens, index + 2, EQueryTokenType.PAREN_CLOSE);
		return tokens.get(index + 1).getText();
	}

	/** Assert token type */
	private void assertTokenType(List<QueryToken> tokens, int index, EQueryTokenType expectedType)
			throws QueryParsingException {
		// Checking the size first turns a query that ends too early into a QueryParsingException
		// instead of an IndexOutOfBoundsException.
		if (index >= tokens.size() || tokens.get(index).getType() != expectedType) {
			throw new QueryParsingException("Expected token type " + expectedType + " after " + getKeyword());
		}
	}
}
