/*
 * Pairs a parsed query subtree with the tokens still left after it, letting a parser return both
 * at once.
 */
package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;

public class PartialParsingResult {

	private final IQuery query;
	/**
	 * Held by reference, so later changes to the passed list show here.
	 */
	private final List<QueryToken> remainingTokens;

	public PartialParsingResult(IQuery query, List<QueryToken> remainingTokens) {
		this.query = query;
		this.remainingTokens = remainingTokens;
	}

	public IQuery getQuery() {
		return query;
	}

	public List<QueryToken> getRemainingTokens() {
		return remainingTokens;
	}
}
