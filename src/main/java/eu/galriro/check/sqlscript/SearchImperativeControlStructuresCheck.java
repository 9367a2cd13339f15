/*
 * Reports IF, WHILE and FOR statements in SQLScript code. The XPath built in
 * getXPathSelectionString selects statement entities with those three subtypes, and the base class
 * creates one finding per entity with a message naming the construct.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Finds usages of imperative control structures.
 */
@Check(name = "Search imperative control structures", description = "Usage of imperative control structures (`IF`, "
		+ "`WHILE`, `FOR`) hinders parallel execution of SQL statements.", groupName = "Search SQLScript Statements", languages = {
				ELanguage.SQLSCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class SearchImperativeControlStructuresCheck extends EntityFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// Expands to "//STATEMENT[subtype('if') or subtype('while') or subtype('for')]".
		return String.format("//STATEMENT[subtype('%s') or subtype('%s') or subtype('%s')]", "if", "while", "for");
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The subtype is upper-cased for display, so a while loop is reported as 'WHILE'.
		return "Imperative control structure found: '" + entity.getSubtype().toUpperCase() + "'";
	}

}
