/*
 * Reports dynamic SQL in SQLScript, that is, statement entities of subtype "exec" or "execute".
 * The base class selects them with the XPath and asks getFindingMessage for each, which names the
 * command in upper case and, for "execute", adds the following keyword so the text reads like the
 * source command.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

@Check(name = "Avoid dynmaic SQL", groupName = "Unwanted SQLScript Statements", languages = {
		ELanguage.SQLSCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE }, description = ""
				+ "In SQLScript you can create dynamic SQL using one of the following commands: `EXEC` and `EXECUTE IMMEDIATE`. "
				+ "These commands allow the use of variables in SQLScript where they might not be supported. "
				+ "In these situations you risk injection attacks unless you perform input validation within the procedure. "
				+ "In some cases injection attacks can occur by way of data from another database table. "
				+ "To avoid potential vulnerabilities from injection attacks, consider using the following methods instead of dynamic SQL:\n"
				+ "\n" + "* Use static SQL statements. For example, use the static statement `SELECT` instead of `EXECUTE` `IMMEDIATE` "
				+ "and pass the values in the `WHERE` clause.\n"
				+ "* Use server-side JavaScript to write this procedure instead of using SQLScript.\n"
				+ "* Perform validation on input parameters within the procedure using either SQLScript or server-side JavaScript.\n"
				+ "* Use `APPLY_FILTER` if you need a dynamic `WHERE` condition\n" + "* Use the SQL Injection Prevention Function\n" + "\n"
				+ "Source: SAP HANA SQLScript Reference. Document Version: 1.0 - 2016-05-11. SAP SE, Walldorf, Germany, 2016. Chapter 3.1. ")
public class AvoidDynamicSqlCheck extends EntityFindingCheckBase {

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The subtype is the base of the message; for "exec" it is used unchanged, giving "Usage
		// of Dynamic SQL by 'EXEC'".
		String subType = entity.getSubtype();
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		// The comparison is case sensitive and matches the lowercase subtype used in the XPath.
		// The second start token is appended only when it exists, so start tokens EXECUTE,
		// IMMEDIATE give "execute IMMEDIATE".
		if (subType.equals("execute") && tokens.size() > 1) {
			subType += " " + tokens.get(1).getText();
		}

		// Upper-casing makes the appended keyword and the subtype look alike, for example "EXECUTE
		// IMMEDIATE".
		return "Usage of Dynamic SQL by '" + subType.toUpperCase() + "'";
	}

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('exec') or subtype('execute')]";
	}

}
