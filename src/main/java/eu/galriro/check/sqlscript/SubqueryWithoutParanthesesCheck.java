/*
 * Reports every SELECT token that opens a sub-query not wrapped in parentheses, with one finding
 * per token, for each SQL statement passed to checkSqlStatement. The statements that are exempt
 * come from a user-editable check option, which is handed out through excludeStatements(). The
 * option starts as a fresh copy of SqlStatement.SUBQUERY_TOLERANT_STATEMENTS, so changing it on
 * one check instance leaves that shared list unchanged.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

import java.util.ArrayList;
import java.util.List;

@Check(name = "Search for sub-queries without parentheses", description = "Sub-queries inside SQL statments (e.g. a nested SELECT within an other SELECT or within an INSERT) should be put in parentheses to increase readability.", groupName = "Bad Practice (SQLScript)", languages = ELanguage.SQLSCRIPT, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SubqueryWithoutParanthesesCheck extends SqlStatementCheckBase {

	/** CHECK-OPTION see {@link #excludeStatements()}. */
	@CheckOption(name = "Do not check for parantheses", description = "SQL statements which do not require parantheses for sub-queries.")
	List<String> excludeStatements = new ArrayList<>(SqlStatement.SUBQUERY_TOLERANT_STATEMENTS);

	/** {@inheritDoc} */
	@Override
	protected void checkSqlStatement(SqlStatement sqlStatement) throws CheckException {
		// The statement itself finds the SELECT tokens of sub-queries that lack parentheses. An
		// empty result yields no findings.
		for (IToken selectToken : sqlStatement.findSubquerySelectTokensWithoutParantheses()) {
			createFinding("Missing parantheses around sub-query in SQL statement.", selectToken);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> excludeStatements() {
		return excludeStatements;
	}
}
