package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Preprocessors for queries. Useful for external replacements of query parts.
 */
public interface IQueryPreprocessor {

	/**
	 * Preprocess query, e.g. remove tokens
	 * @throws QueryParsingException 
	 * @throws StorageException */
	List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws StorageException, QueryParsingException;

	/** Constructs a null preprocessor */
	static IQueryPreprocessor empty() {
		// This is the identity preprocessor: it hands back the very list it received, so the
		// tokens reach the parser unchanged.
		return tokens -> tokens;
	}

}
