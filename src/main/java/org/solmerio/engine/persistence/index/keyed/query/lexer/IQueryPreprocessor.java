package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Simple interface to preprocess the tokens of a query.
 */
public interface IQueryPreprocessor {

	/**
	 * Receives the lexed tokens and returns the token list to parse in their place; may fail on
	 * storage access or malformed tokens.
	 */
	List<QueryToken> preprocessQuery(List<QueryToken> queryTokens) throws StorageException, QueryParsingException;
}
