/*
 * Reports SQLScript procedure or method headers that lack a LANGUAGE keyword. Each method entity
 * chosen by the XPath is passed to processEntity, which searches only the entity's own start
 * tokens, not its body, and creates a finding covering that whole header when the keyword is
 * absent.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

@Check(name = "Missing LANGUAGE definition.", groupName = "Bad Practice (SQLScript)", languages = {
		ELanguage.SQLSCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE }, description = "The LANGUAGE keyword for defining the programming "
				+ "language is missing, thus it defaults to SQLSCRIPT. However, it is good practice to always specify the "
				+ "programming language. Add LANGUAGE SQLSCRIPT to the procedure's introduction statement.")
public class MissingLanguageDefinitionCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//METHOD";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only the header tokens are searched, so a LANGUAGE token inside the body does not count.
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		// LANGUAGE anywhere among the start tokens is enough; its position and the language it
		// names are not checked.
		if (TokenStreamUtils.containsAny(tokens, ETokenType.LANGUAGE)) {
			return;
		}

		// The finding spans from the first to the last start token, which requires at least one
		// start token; an empty list would throw an IndexOutOfBoundsException.
		createFinding("Missing LANGUAGE specification", tokens.get(0), tokens.get(tokens.size() - 1));
	}

}
