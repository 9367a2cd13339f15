/*
 * Reports each VB `Select Case` entity that has no `Case Else` branch, and marks the finding over
 * the entity's full token range from first to last token. Entities come from the XPath query on
 * the subtype `select`. The branch is detected purely by adjacent tokens.
 */
package eu.galriro.check.vb;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;

@Check(name = "Select/Case without Case Else", description = "`Select Case`/`Case` statements must have a `Case Else` case.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.VB, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SelectMustHaveDefaultCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//*[subtype('select')]";
	}

	@Override
	protected void processEntity(ShallowEntity shallowEntity) throws CheckException {
		UnmodifiableList<IToken> tokens = shallowEntity.includedTokens();

		// A non-empty token list is required because the finding's start and end are taken from
		// its first and last elements.
		CCSMAssert.isFalse(tokens.isEmpty(),
				"Error in SelectMustHaveDefaultCheck: The entity for the select statement did not have any tokens.");

		if (!hasDefaultStatement(shallowEntity)) {
			createFinding(getFindingMessage(), tokens.get(0), tokens.get(tokens.size() - 1));
		}
	}

	private static boolean hasDefaultStatement(ShallowEntity shallowEntity) {
		UnmodifiableList<IToken> tokens = shallowEntity.includedTokens();
		// Stopping one short of the end keeps `i + 1` in range. A single-token entity makes the
		// loop run zero times, so the method returns false. Any CASE token directly followed by
		// ELSE anywhere among the entity's tokens counts as the default branch.
		for (int i = 0; i < tokens.size() - 1; ++i) {
			if (tokens.get(i).getType() == ETokenType.CASE && tokens.get(i + 1).getType() == ETokenType.ELSE) {
				return true;
			}
		}

		return false;
	}

	private static String getFindingMessage() {
		return "switch/case statements must have `case else`";
	}
}
