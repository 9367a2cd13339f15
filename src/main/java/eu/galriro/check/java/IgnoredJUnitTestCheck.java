/*
 * Reports each annotation named Ignore or Disabled, which JUnit uses to skip tests. When the
 * annotation holds a string literal, the first one is added to the finding message. The base class
 * selects the annotations through the XPath string and passes each one to `processEntity`.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Checks for disabled or ignored junit tests
 */
@Check(name = "Avoid ignored or disabled JUnit tests", description = "JUnit tests should not be ignored or disabled for "
		+ "longer periods of time.", groupName = "Test Conventions", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class IgnoredJUnitTestCheck extends EntityCheckBase {

	/** check name used in findings */
	protected static final String CHECK_NAME = "Avoid ignored or disabled JUnit tests";

	@Override
	protected String getXPathSelectionString() {
		// Only META entities of subtype annotation are selected, so a method that is merely named
		// Ignore is not reported.
		return "//META[subtype('annotation') and (name-matches('Ignore') or name-matches('Disabled'))]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<String> ignoreMessages = TokenStreamUtils.getTokenTextsByType(entity.includedTokens(),
				ETokenType.STRING_LITERAL);
		// An annotation without arguments, such as `@Ignore`, has no string literal and gets the
		// short message.
		if (ignoreMessages.isEmpty()) {
			createFindingOnFirstLine("Avoid disabled JUnit tests.", entity);
			return;
		}

		// Only the first literal is used. For `@Disabled("flaky")` the token text includes its
		// quotes, so stripping them gives "(Disable message is: flaky)".
		createFindingOnFirstLine("Avoid disabled JUnit tests (Disable message is: "
				+ removeQuotesFromToken(ignoreMessages.get(0)) + ").", entity);
	}

	/**
	 * Removes the first and last characters of a String literal token, which
	 * are its surrounding quotes.
	 */
	private static String removeQuotesFromToken(String token) {
		// Relies on the token text still carrying both quotes, so it has at least two characters
		// and the substring bounds hold.
		return token.substring(1, token.length() - 1);
	}

}
