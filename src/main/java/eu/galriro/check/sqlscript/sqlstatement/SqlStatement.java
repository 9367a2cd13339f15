package eu.galriro.check.sqlscript.sqlstatement;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** An SQL statement entity with its query structure (see {@link SqlQuery}). */
public class SqlStatement {

	/**
	 * The statements (by lower-case name) whose body is expected to be a query
	 * without parentheses, e.g. {@code INSERT INTO t SELECT ...}.
	 */
	public static final List<String> SUBQUERY_TOLERANT_STATEMENTS = List.of("insert", "upsert", "replace",
			"create", "merge");

	/** The token types after which a SELECT continues the query (no subquery). */
	private static final Set<ETokenType> SET_OPERATORS = Set.of(ETokenType.UNION, ETokenType.EXCEPT,
			ETokenType.LPAREN);

	/** The statement entity. */
	private final ShallowEntity entity;

	/** The tokens of the statement. */
	private final List<IToken> tokens;

	/** The query of the statement. */
	private final SqlQuery query;

	/** Constructor. */
	public SqlStatement(ShallowEntity entity) {
		this.entity = entity;
		this.tokens = entity.includedTokens();
		this.query = new SqlQuery(tokens, 0, tokens.size(), 1);
	}

	/** Returns whether a query body without parentheses is expected for the statement. */
	public boolean isSubqueryTolerant() {
		return entity.getName() != null && SUBQUERY_TOLERANT_STATEMENTS.contains(entity.getName());
	}

	/** Returns the query of the statement. */
	public SqlQuery getQuery() {
		return query;
	}

	/**
	 * Returns the outermost subqueries whose nesting depth exceeds the given
	 * depth.
	 */
	public List<SqlQuery> findSubqueriesDeeperThan(int depth) {
		List<SqlQuery> result = new ArrayList<>();
		query.collectQueriesAtDepth(depth + 1, result);
		return result;
	}

	/**
	 * Returns the SELECT tokens (after the first token) that start a subquery
	 * without parentheses: not preceded by an opening parenthesis or a set
	 * operator (UNION [ALL], INTERSECT, EXCEPT, MINUS).
	 */
	public List<IToken> findSubquerySelectTokensWithoutParantheses() {
		List<IToken> result = new ArrayList<>();
		for (int i = 1; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.SELECT) {
				continue;
			}
			IToken previous = tokens.get(i - 1);
			String previousText = previous.getText().toLowerCase();
			if (SET_OPERATORS.contains(previous.getType()) || previousText.equals("all")
					|| previousText.equals("intersect") || previousText.equals("minus")
					|| previousText.equals("distinct")) {
				continue;
			}
			result.add(tokens.get(i));
		}
		return result;
	}
}
