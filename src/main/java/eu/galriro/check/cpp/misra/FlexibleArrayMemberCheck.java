/*
 * Implements MISRA 18.7 by checking the last child entity of every struct and reporting a flexible
 * array member when that child's tokens end in identifier, '[', ']' and ';'. The finding names the
 * array and points at the member's start line.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

@CheckRuleset(ruleId = "18.7", ruleset = ERuleset.MISRA)
@Check(
		groupName = "Bad practice",
		name = "Flexible array members",
		description = "Flexible array members should not be used, because `sizeof` may behave in an unexpected way for other programmers.",
		defaultEnablement = EFindingEnablement.YELLOW,
		languages = ELanguage.CPP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class FlexibleArrayMemberCheck extends EntityCheckBase {

	/**
	 * The end-of-stream anchor means only the last four tokens can match: `char data[];` matches,
	 * but `char data[4];` does not, because a token sits between the brackets.
	 */
	private static final TokenPattern FLEXIBLE_ARRAY_MEMBER_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER, ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.SEMICOLON)
			.endOfStream();

	protected String getXPathSelectionString() {
		// Only the last child of each struct is selected, since that is the only place a flexible
		// array member may appear.
		return "(//TYPE[subtype('struct')]/child::node()[position()=last()])";
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/**
	 * For `unsigned char payload[];`, the first '[' is at index 3, so the name is the token at
	 * index 2, "payload".
	 */
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> entityTokens = entity.includedTokens();
		if (FLEXIBLE_ARRAY_MEMBER_PATTERN.matchesAnywhere(entityTokens)) {
			String arrayIdentifier = entityTokens.get(TokenStreamUtils.firstTokenOfType(entityTokens, ETokenType.LBRACK) - 1).getText();
			createFinding("Flexible array member `" + arrayIdentifier + "` shall not be used", entity.getStartLine());
		}
	}
}
