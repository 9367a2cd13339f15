package org.solmerio.engine.service.issue;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Pre-processes the {@value #QUERY_REFERENCE_KEYWORD} keywords in issue
 * queries. It is replaced by the query it is referencing. The
 * {@value #QUERY_REFERENCE_KEYWORD} keyword can be used as the single
 * right-hand side value of an "in" or a "not in" relation or as a part of a
 * nested query, for instance
 * "field in query(query-name)" or "field = query(query-name)".
 * 
 */
public class QueryReferencePreprocessor extends ReplacePreprocessorBase {

	/** Keyword used in queries for referencing previously defined queries. */
	private static final String QUERY_REFERENCE_KEYWORD = "query";

	/** Index of the stored queries that can be referenced. */
	private final SerializationBasedValueIndexBase<StoredQueryDescriptor> queryIndex;

	/** Constructor. */
	public QueryReferencePreprocessor(SerializationBasedValueIndexBase<StoredQueryDescriptor> queryIndex) {
		this.queryIndex = queryIndex;
	}

	@Override
	protected String getKeyword() {
		return QUERY_REFERENCE_KEYWORD;
	}

	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) throws StorageException, QueryParsingException {
		// encounteredValues is shared through the nested preprocessing, so a query that references
		// itself directly or indirectly is detected here.
		String queryName = extractParameterName(tokens, index + 1);
		if (encounteredValues.contains(queryName)) {
			throw new QueryParsingException(
					"Invalid query. The query has a recursive loop. Query \"" + queryName + "\" is encountered twice.");
		}
		// Recorded before expanding, so a reference back to this query is caught during its own
		// expansion.
		encounteredValues.add(queryName);

		StoredQueryDescriptor query = queryIndex.getValue(queryName);

		if (query == null) {
			throw new QueryParsingException("Query \"" + queryName + "\" does not exist.", tokens);
		}

		// The referenced query text is tokenized and preprocessed recursively, so its own keywords
		// are expanded too.
		List<QueryToken> tokenizedQuery = QueryLexer.tokenize(query.getQuery());

		// The expansion is wrapped in parentheses so its operators cannot bind with the
		// surrounding query.
		result.add(new QueryToken(EQueryTokenType.PAREN_OPEN, "(", tokens.get(index).getPosition()));
		result.addAll(preprocessQuery(tokenizedQuery, encounteredValues));
		result.add(new QueryToken(EQueryTokenType.PAREN_CLOSE, ")", tokens.get(index).getPosition()));

		// 3 stands for "query", "(" and ")" which should not be executed here
		// and must not be added to the output.
		return 3;
	}

}
