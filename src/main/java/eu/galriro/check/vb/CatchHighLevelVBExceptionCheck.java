/*
 * Reports VB catch clauses that catch a generic exception type. The XPath query selects catch
 * statements inside methods, and within them CATCH_PATTERN finds each `Catch <name> As <type>`
 * sequence. The last token of the captured type decides the finding. The C# entry of
 * LanguageFeatureParser decides which type names count as generic, and the finding message names
 * only that last token.
 */
package eu.galriro.check.vb;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * CHECK see {@link #DESCRIPTION}
 */
@Check(name = "Catch of generic exception in VB", description = CatchHighLevelVBExceptionCheck.DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.VB, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CatchHighLevelVBExceptionCheck extends EntityTokenPatternCheckBase {

	/**
	 * CHECK-DESCRIPTION
	 */
	protected static final String DESCRIPTION = "A generic exception should not be handled by a catch block.";

	/***
	 * Group of the matched catch clause; its last token is the exception class
	 * name.
	 */
	private static final int GROUP_NAME = 0;

	// Matches e.g. `Catch ex As Exception`. The caught variable may be dotted, and the exception
	// type after `As`, including any dotted qualifier, forms the group.
	private static final TokenPattern CATCH_PATTERN = new TokenPattern()
			// catch
			.sequence(ETokenType.CATCH)
			// identifier, possibly qualified with dots
			.sequence(ETokenType.IDENTIFIER,
					new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
			// as
			.sequence(ETokenType.AS)
			// exception type
			.sequence(ETokenType.IDENTIFIER,
					new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER)).group(GROUP_NAME);

	@Override
	protected String getXPathSelectionString() {
		// Only catch statements nested in a METHOD node are examined; catch statements outside any
		// method are not selected.
		return "//METHOD//STATEMENT[subtype('catch')]";
	}

	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		// The pattern is fetched through getFindingPattern rather than the constant, so an
		// override of that method changes what is matched here.
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			List<IToken> matchedTokens = match.groupTokens(GROUP_NAME);
			// For `Catch ex As System.Exception` the group holds `System`, `.` and `Exception`.
			// The last token, `Exception`, is the simple type name that is tested and reported.
			IToken exceptionToken = CollectionUtils.getLast(matchedTokens);
			if (LanguageFeatureParser.CS.isGenericExceptionClass(exceptionToken.getText()))
				createFinding(getFindingMessage(Arrays.asList(exceptionToken)), exceptionToken);
		}
	}

	@Override
	protected TokenPattern getFindingPattern() {
		return CATCH_PATTERN;
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The message quotes the texts of the given tokens, and processTokens passes only the
		// simple type name.
		return "Catch clause catches generic exception `" + TokenStreamTextUtils.concatTokenTexts(tokens) + "`";
	}
}
