/*
 * Reports each cursor attribute entity in SQLScript code. The XPath picks attribute entities of
 * subtype "cursor", and the base class turns each one into a finding with the message built from
 * its start tokens, adding the cursor name when one can be read.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

@Check(name = "Avoid cursors", groupName = "Unwanted SQLScript Statements", languages = {
		ELanguage.SQLSCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE }, description = "Cursors imply row-at-a-time processing. As a consequence,"
				+ "opportunities for optimizations by the SQL engine are missed. So you should consider replacing the use of"
				+ "cursors with loops, by SQL statements.\n" + "\n"
				+ "See also: SAP HANA SQLScript Reference. Document Version: 1.0 - 2016-05-11. SAP SE, Walldorf, Germany, 2016. Chapter 13.8.")
public class AvoidCursorCheck extends EntityFindingCheckBase {

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		String message = "Usage of cursor";
		List<IToken> tokens = entity.ownStartTokens();
		// The name is taken as the third start token; with start tokens DECLARE, CURSOR, c1 the
		// message is "Usage of cursor 'c1'". With two or fewer tokens no name is added.
		if (tokens.size() > 2) {
			String identifier = tokens.get(2).getText();
			message += " '" + identifier + "'";
		}
		return message;
	}

	@Override
	protected String getXPathSelectionString() {
		return "//ATTRIBUTE[subtype('cursor')]";
	}

}
