/*
 * Flags catch blocks that test their own caught exception with `instanceof` against a type whose
 * name contains "Exception". The base class selects the entities through the XPath string and
 * hands each catch to `processEntity`. That method reads the catch's tokens and extracts the
 * declared exception variable. It then searches the same tokens for that variable followed by
 * `instanceof` and such a type name. Each match yields one finding, placed on the `instanceof`
 * token.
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
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Prevents `instanceof` check for exceptions within catch blocks
 */
@Check(name = "Instance-of usage for exception within catch-block", description = ""
		+ "Instead of testing caught exceptions using `instanceof`, adding multiple catch blocks "
		+ "for the specific target exception types should be preferred instead, "
		+ "as this mitigates the risk of inadvertently catching higher-level exceptions. "
		+ "Often, this will also improve readability and make future changes easier.\n\n"
		+ "*Incorrect example:*\n" + "``` java\n" + "try { something(); }\n"
		+ "catch (Exception e) { // Incorrect: Shared catch block for two exception types\n"
		+ "    if (e instanceof NullPointerException) {\n" + "        handleNPE();\n" + "    } \n"
		+ "    if (e instanceof OtherException) {\n" + "        handleOtherEvent();\n" + "    }\n" + "}\n"
		+ "```\n\n*Correct example:*\n" + "``` java\n" + "try { something(); }\n"
		+ "catch (NullPointerException e) {\n" + "    handleNPE();\n" + "}\n"
		+ "catch (OtherException e) { // Separate catch block for other exception\n" + "    handleOtherEvent();\n" + "}\n"
		+ "```", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ExceptionInstanceOfCheckInCatchCheck extends EntityCheckBase {

	/**
	 * The index of the instanceof group in match
	 */
	private static final int INSTANCE_OF_GROUP_ID = 0;

	@Override
	protected String getXPathSelectionString() {
		// Only statements of subtype catch reach `processEntity`, so other statements are never
		// scanned.
		return "//STATEMENT[subtype('catch')]";
	}

	@Override
	protected void processEntity(ShallowEntity catchEntity) throws CheckException {
		// The tokens run from the entity's start index up to, but not including, its end index,
		// and are searched for both the variable and its tests.
		List<IToken> tokensInBlock = catchEntity.getAllTokens()
				.subList(catchEntity.getStartTokenIndex(), catchEntity.getEndTokenIndex());

		IToken exceptionVariableToken = LanguageFeatureParser.JAVA.getVariableNameFromCatchTokens(tokensInBlock);
		// Without a variable name there is nothing to match, so such a catch yields no finding.
		if (exceptionVariableToken == null) {
			// no exception variable found
			return;
		}

		String exceptionVariableName = exceptionVariableToken.getText();

		// The variable name is used as a regex, and group 0 wraps only the `instanceof` token. For
		// example `e instanceof IOException` matches, while `e instanceof Throwable` does not,
		// because the type regex needs "Exception" within the name.
		List<TokenPatternMatch> instanceOfCheckMatches = new TokenPattern().regex(exceptionVariableName)
				.sequence(ETokenType.INSTANCEOF).group(INSTANCE_OF_GROUP_ID).regex("\\w*Exception\\w*")
				.findAll(tokensInBlock);

		for (TokenPatternMatch instanceOfCheckMatch : instanceOfCheckMatches) {
			// Group 0 holds the `instanceof` token, so the finding points at that keyword rather
			// than at the whole catch.
			MatchGroupElement instanceofElement = instanceOfCheckMatch.getMatchGroup(INSTANCE_OF_GROUP_ID).get(0);

			createFinding("`instanceof` check for `" + exceptionVariableName + "` within catch block",
					instanceofElement.getTokens().get(0));
		}
	}

}
