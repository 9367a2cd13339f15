/*
 * Reports equality comparisons with None that use == or != instead of is or is not. The class only
 * hands three things to its base class: the statements to search, a token pattern in which the
 * operator stands directly next to None, and a message chosen per match. Group 0 wraps the whole
 * alternative, so each match covers both the operator and the None token.
 */
package eu.galriro.check.python;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.List;

/**
 * Check for none comparisons.
 *
 */
@Check(name = "Do not compare None with == or !=", description = "None should not be compared with == or !=. Instead 'is' or 'is not' should be used.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotCompareNoneWithOperatorCheck extends EntityTokenPatternCheckBase {

	// Only these two operators count, so other comparisons with None, such as <, are never
	// reported.
	private static final EnumSet<ETokenType> FORBIDDEN_OPERATORS = EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ);

	// Matches None on either side of the operator, so both "x == None" and "None != x" are found.
	private static final TokenPattern FINDING_PATTERN = new TokenPattern()
			.alternative(new TokenPattern().sequence(FORBIDDEN_OPERATORS, ETokenType.NONE),
					new TokenPattern().sequence(ETokenType.NONE, FORBIDDEN_OPERATORS))
			.group(0);

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	// The same static pattern instance is returned on every call, so it is built once for the
	// class.
	@Override
	protected TokenPattern getFindingPattern() {
		return FINDING_PATTERN;
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// Each match holds exactly one forbidden operator, so the absence of == means the operator
		// was !=.
		if (TokenStreamUtils.containsAll(tokens, ETokenType.EQEQ)) {
			return "`None` should not be compared with `==`, use `is` instead";
		}

		// Reached for a != match, e.g. "x != None" or "None != x".
		return "`None` should not be compared with `!=`, use `is not` instead";
	}
}
