/*
 * Finds `assertTrue` or `assertFalse` calls whose argument starts with a negation and suggests the
 * opposite assertion. The XPath string lets only statements containing a NOT token reach
 * `processEntity`. That method inspects the first and third tokens and, on a match, builds the
 * message through `createAssertFinding`.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Checks for inverted JUnit conditions e.g. assertFalse with
 * a negated condition
 */
@Check(name = "Avoid inverted conditions", description = "To improve readability, it is desirable to have an "
		+ "assertFalse statement when checking for conditions to be unsatisfied (and vice versa).", groupName = "Test Conventions", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.JAVA, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class InvertedJUnitAssertCheck extends EntityCheckBase {

	/** Assert true */
	private static final String ASSERT_TRUE = "assertTrue";

	/** Assert false */
	private static final String ASSERT_FALSE = "assertFalse";

	@Override
	protected String getXPathSelectionString() {
		// This pre-filter keeps statements without any `!` token away from the token inspection.
		return "//STATEMENT[anytoken('NOT')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> includedTokens = entity.includedTokens();
		String tokenText = includedTokens.get(0).getText();
		// For `assertTrue(!done)` the tokens are `assertTrue`, `(`, `!`, so index 2 must hold the
		// negation, and the size test guards statements shorter than three tokens. A message
		// argument placed first, as in `assertTrue("msg", !done)`, is not matched.
		if (includedTokens.size() > 2 && "!".equals(includedTokens.get(2).getText())) {
			// `startsWith` is used rather than `equals`, so any name beginning with `assertTrue`
			// also matches.
			if (tokenText.startsWith(ASSERT_TRUE)) {
				createAssertFinding(entity, ASSERT_TRUE, ASSERT_FALSE);
			} else if (tokenText.startsWith(ASSERT_FALSE)) {
				createAssertFinding(entity, ASSERT_FALSE, ASSERT_TRUE);
			}
		}
	}

	/** Creates an entity finding for the current inverted assert */
	private void createAssertFinding(ShallowEntity entity, String currentAssert, String expectedAssert)
			throws CheckException {
		createFinding("`" + currentAssert + "` with inverted condition should be `" + expectedAssert + "`", entity);
	}

}
