/*
 * Reports subqueries in SQL statements that are nested deeper than a configurable threshold. For
 * each statement from the shared SQL statement base class it asks the statement for subqueries
 * deeper than the threshold and reports each one. For subquery-tolerant statements the first
 * nesting level is not counted, both in the search and in the reported depth.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.sqlscript.sqlstatement.SqlQuery;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

@Check(name = "Deeply nested SQL queries", groupName = "Complex statement (SQLScript)", defaultEnablement = EFindingEnablement.RED, languages = {
		ELanguage.SQLSCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE }, description = ""
				+ "Nested queries within SQL statements reduce comprehensability of the SQL statement, thus deeply nested SQL queries should be avoided. "
				+ "Better extract the sub-query to a separate query and store the result in a table variable. "
				+ "For statements which typically include a sub-query, e.g. INSERT, UPSERT or REPLACE, the outer statement is ignored for calcualting the nesting depth.")

public class SqlStatamentNestingDepthCheck extends SqlStatementCheckBase {

	// Configurable through the check option; with the default of 2, depth 3 and above is reported.
	@CheckOption(name = "Maximum nesting depth", description = "Sub-queries nested deeper than the defined threshold will be found.")
	private int nestingDepthThreshold = 2;

	@Override
	protected void checkSqlStatement(SqlStatement statement) throws CheckException {

		// Added to the threshold for the search and subtracted from the reported depth, so both
		// ignore the outer level of a tolerant statement.
		int insertOffset = 0;

		if (statement.isSubqueryTolerant()) {
			insertOffset = 1;
		}

		// With threshold 2 and a tolerant statement, subqueries deeper than 3 are searched; a
		// query of maximum depth 4 is then reported as "up to 3 violates threshold of 2".
		for (SqlQuery query : statement.findSubqueriesDeeperThan(nestingDepthThreshold + insertOffset)) {
			createFinding("SQL statement nesting depth up to " + (query.getMaximumNestingDepth() - insertOffset)
					+ " violates threshold of " + nestingDepthThreshold, query);
		}
	}
}
