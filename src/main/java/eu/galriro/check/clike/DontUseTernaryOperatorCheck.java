/*
 * Reports each ternary operator in statement entities, with one finding per operator token that
 * TernaryOperatorCheckUtil.findOccurrenes locates in the statement's own start tokens. When the
 * allowTernaryOperator option is on, statements that start and end on the same line are skipped
 * whole.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.util.TernaryOperatorCheckUtil;

import java.util.List;

/**
 * Finds usages of the ternary operator.
 */
@Check(name = "Avoid using ternary operators", description = "Ternary operators make debugging difficult and represent code that is hard to read.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.JAVASCRIPT, ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DontUseTernaryOperatorCheck extends EntityFindingCheckBase {

	/**
	 * Boolean that specifies if ternary operators are allowed when they are
	 * restricted to one line.
	 */
	@CheckOption(name = "Allow ternary operator limited to one line", description = "Ternary operators are only allowed when they are restricted to one line")
	private boolean allowTernaryOperator = false;

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		if (allowTernaryOperator && entity.getStartLine() == entity.getEndLine()) {
			return;
		}

		// The returned indices are read as positions into ownStartTokens, so they must refer to
		// that same list.
		List<Integer> indices = TernaryOperatorCheckUtil.findOccurrenes(entity);
		List<IToken> tokens = entity.ownStartTokens();

		for (int index : indices) {
			// One finding per index, anchored at that token rather than at the whole statement.
			createFinding(getFindingMessage(entity), tokens.get(index));
		}
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "Avoid using ternary operators";
	}
}
