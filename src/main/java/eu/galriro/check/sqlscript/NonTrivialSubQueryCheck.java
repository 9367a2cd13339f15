/*
 * Reports subqueries that are themselves complex, within SQL statements selected by the shared SQL
 * statement base class. For each statement it picks the query to inspect, then reports each direct
 * subquery of it that either holds its own subquery or contains one of the keywords WHERE, JOIN,
 * GROUP, HAVING or UNION.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.sqlscript.sqlstatement.SqlQuery;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

import java.util.EnumSet;

@Check(name = "Non-trivial sub-queries", groupName = "Complex statement (SQLScript)", languages = {
		ELanguage.SQLSCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE }, description = "Non-trivial sub-queries increase the complexity of SQL statemetns "
				+ "and should be better extracted as spearate queries where the result is stored in a table variable. "
				+ "This will result in easer to comprehend code since the names of the table variables convey the meaning "
				+ "of the query. Furhtermore, extracting sub-queries allows to easer reuse common expressions.\n" + "\n"
				+ "Non-trivial sub-queries are queries which again contain a sub-query or a keyword (e.g. `WHERE`, `JOIN`, ...) that "
				+ "indicates a complex query.\n" + "\n"
				+ "See also: SAP HANA SQLScript Reference. Document Version: 1.0 - 2016-05-11. SAP SE, Walldorf, Germany, 2016. Chapter 13.1 and 13.2.")

public class NonTrivialSubQueryCheck extends SqlStatementCheckBase {

	// Keyword tokens whose presence alone makes a subquery count as non-trivial.
	private static final EnumSet<ETokenType> NON_TRIVIAL_TOKENS = EnumSet.of(ETokenType.WHERE, ETokenType.JOIN, ETokenType.GROUP,
			ETokenType.HAVING, ETokenType.UNION);

	@Override
	protected void checkSqlStatement(SqlStatement statement) throws CheckException {

		// For subquery-tolerant statements this may skip one level, so the single subquery they
		// are expected to have is not itself reported.
		SqlQuery queryToCheck = getQueryToCheck(statement);

		// Only direct subqueries are examined; a deeper one is caught through hasSubquery on its
		// parent, so a chain is reported once at its top level, not at every level.
		for (SqlQuery subquery : queryToCheck.getSubqueries()) {
			if (subquery.hasSubquery() || subquery.containsAnyToken(NON_TRIVIAL_TOKENS)) {
				createFinding("Non-trivial subquery", subquery);
			}
		}
	}

	/** Returns the query within a statement that is checked for sub-queries. */
	private static SqlQuery getQueryToCheck(SqlStatement statement) {
		// The inner query is used only when the statement is subquery tolerant and its top query
		// has exactly one subquery; with zero or several subqueries, the top query is checked as
		// it is.
		if (statement.isSubqueryTolerant() && statement.getQuery().getSubqueries().size() == 1) {
			return statement.getQuery().getSubqueries().get(0);
		}
		return statement.getQuery();
	}
}
