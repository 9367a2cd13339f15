/*
 * Reports local variable declarations with more than one assignment, such as int i = 0, j = 1;.
 * The XPath selects the candidate statements, and processEntity counts the EQ tokens in each.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Check implementation that creates a finding for local multiple assignments, i.e. one declaration with assignments of
 * multiple values like <code>int i = 0, j = 1;</code>.
 *
 */
@Check(name = "Multiple assignments",
		description = "Multiple assignments in one statement should be avoided as they hamper readability.",
		groupName = "Bad practice",
		defaultEnablement = EFindingEnablement.YELLOW,
		languages = ELanguage.JAVA,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MultipleAssignmentsCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// count(node())=0 keeps only local-variable statements that have no child entities.
		return "//STATEMENT[count(node())=0 and subtype('local variable')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// EQ tokens between braces are not counted, so int[] a = {1, 2}; counts 1 and gives no
		// finding, while int i = 0, j = 1; counts 2 and is reported.
		if (TokenStreamUtils.countWithoutNesting(tokens, ETokenType.EQ, ETokenType.LBRACE, ETokenType.RBRACE) > 1) {
			createFinding("Multiple assignments in one statement.", entity);
		}
	}

}
