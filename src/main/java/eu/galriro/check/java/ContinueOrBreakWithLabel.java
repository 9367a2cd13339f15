/*
 * Selects continue and break statements and reports those whose token right after the keyword is
 * an identifier, i.e. a label.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * This check will report each usage of continue or break with a label.
 */
@Check(name="Avoid continue and break with label", description="The usage of continue or break in combination "
		+ "with a label is discouraged as it leads to code that is hard to read.", defaultEnablement=EFindingEnablement.YELLOW, groupName="Bad practice", languages=ELanguage.JAVA, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class ContinueOrBreakWithLabel extends EntityCheckBase {
	
	/**{@inheritDoc}*/
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[name-matches('continue') or name-matches('break')]";
	}
	
	/**{@inheritDoc}*/
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// A statement with fewer than two tokens cannot carry a label, and returning early keeps
		// get(1) within range.
		if (entity.includedTokens().size() < 2) {
			return;
		}
		// For "continue outer;" token 1 is the identifier "outer", so a finding is raised; for
		// "break;" it is the semicolon, so nothing is reported.
		if (entity.includedTokens().get(1).getType() == ETokenType.IDENTIFIER) {
			// The message uses the lower-cased type of the first token, i.e. the keyword's token
			// type.
			createFinding("Statement '" + entity.includedTokens().get(0).getType().toString().toLowerCase() +
					"' should not be used in combination with a label.", entity);
		}
	}
}
