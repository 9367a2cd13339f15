package eu.galriro.check.sqlscript.sqlstatement;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A query within an SQL statement: the statement itself, or a subquery (a
 * {@code SELECT} in parentheses), with its nested subqueries. The nesting
 * depth of the statement's query is 1, of its subqueries 2, and so on.
 */
public class SqlQuery {

	/** All tokens of the statement. */
	private final List<IToken> tokens;

	/** The index of the first token of the query. */
	private final int begin;

	/** The index after the last token of the query. */
	private final int end;

	/** The nesting depth (1 for the statement's query). */
	private final int depth;

	/** The direct subqueries. */
	private final List<SqlQuery> subqueries = new ArrayList<>();

	/** Constructor; finds the subqueries in the range. */
	/* package */ SqlQuery(List<IToken> tokens, int begin, int end, int depth) {
		this.tokens = tokens;
		this.begin = begin;
		this.end = end;
		this.depth = depth;
		for (int i = begin; i < end; i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN && i + 1 < end
					&& (tokens.get(i + 1).getType() == ETokenType.SELECT || tokens.get(i + 1).getType() == ETokenType.WITH)) {
				int close = matchingParenthesis(i, end);
				subqueries.add(new SqlQuery(tokens, i + 1, close, depth + 1));
				i = close;
			}
		}
	}

	/** Returns the index of the parenthesis closing the one at the index (or the end). */
	private int matchingParenthesis(int open, int limit) {
		int nesting = 0;
		for (int i = open; i < limit; i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				nesting++;
			} else if (tokens.get(i).getType() == ETokenType.RPAREN) {
				nesting--;
				if (nesting == 0) {
					return i;
				}
			}
		}
		return limit;
	}

	/** Returns the first token of the query. */
	public IToken getBeginToken() {
		return tokens.get(begin);
	}

	/** Returns the last token of the query. */
	public IToken getEndToken() {
		return tokens.get(Math.max(begin, end - 1));
	}

	/** Returns the direct subqueries. */
	public List<SqlQuery> getSubqueries() {
		return Collections.unmodifiableList(subqueries);
	}

	/** Returns whether the query has subqueries. */
	public boolean hasSubquery() {
		return !subqueries.isEmpty();
	}

	/** Returns the nesting depth of the query (1 for the statement's query). */
	public int getNestingDepth() {
		return depth;
	}

	/** Returns the largest nesting depth of the query and its (nested) subqueries. */
	public int getMaximumNestingDepth() {
		int maximum = depth;
		for (SqlQuery subquery : subqueries) {
			maximum = Math.max(maximum, subquery.getMaximumNestingDepth());
		}
		return maximum;
	}

	/** Returns whether a token of one of the types belongs to the query itself (not to a subquery). */
	public boolean containsAnyToken(Set<ETokenType> types) {
		int index = begin;
		for (SqlQuery subquery : subqueries) {
			if (containsAny(index, subquery.begin, types)) {
				return true;
			}
			index = subquery.end;
		}
		return containsAny(index, end, types);
	}

	/** Returns whether a token of one of the types lies in the range. */
	private boolean containsAny(int from, int to, Set<ETokenType> types) {
		for (int i = from; i < to; i++) {
			if (types.contains(tokens.get(i).getType())) {
				return true;
			}
		}
		return false;
	}

	/** Adds the queries of this subtree with the given depth to the result. */
	/* package */ void collectQueriesAtDepth(int targetDepth, List<SqlQuery> result) {
		if (depth == targetDepth) {
			result.add(this);
			return;
		}
		for (SqlQuery subquery : subqueries) {
			subquery.collectQueriesAtDepth(targetDepth, result);
		}
	}
}
