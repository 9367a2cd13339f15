package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

@Check(name = "Missing braces for block statements",description = "Creates findings for statement blocks in loops and "
		+ "conditional statements that are not enclosed in braces - '{' and '}'.", groupName = "Formatting", defaultEnablement = EFindingEnablement.YELLOW, languages = {ELanguage.ADA, ELanguage.CPP, 
				ELanguage.CS, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.RUST, ELanguage.PHP,
				ELanguage.OPEN_CL, ELanguage.GOSU, ELanguage.GROOVY, ELanguage.DELPHI, ELanguage.OSCRIPT, ELanguage.OBJECTIVE_C} , parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "15.6", ruleset = ERuleset.MISRA)
public class SelectionAndIterationCompoundBodyCheck extends EntityCheckBase {

	/**
	 * Flag indicating if single statements following a conditional statement
	 * within the same line are allowed.
	 */
	@CheckOption(name = "Ifs w/o braces if a return follows", description = "Allow ifs without braces if a return follows on the same line")
	private boolean allowIfs = false;

	private static final Set<ETokenType> NEGATIVE_START_SET = EnumSet.of(ETokenType.LPAREN,
			ETokenType.IDENTIFIER);

	// Builds an XPath alternation such as "subtype('if') | subtype('else if')" from the subtype
	// names.
	private static final String IF_CONDITION_SUB_TYPE_NAMES_CONDITION = "subtype('"
			+ String.join("') | subtype('", SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES) + "')";

	private static final String LOOP_SUB_TYPE_NAMES_CONDITION = "subtype('"
			+ String.join("') | subtype('", SubTypeNames.LOOP_SUB_TYPE_NAMES) + "')";

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[" + IF_CONDITION_SUB_TYPE_NAMES_CONDITION + " | " + LOOP_SUB_TYPE_NAMES_CONDITION + "]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		if (!entity.hasChildren()) {
			// no body to check
			return;
		}
		// Skip statements whose first child is a meta entity
		if (entity.getChildren().get(0).getType() == EShallowEntityType.META) {
			return;
		}

		// Skip statements whose first child starts at the statement's first token
		if (entity.getChildren().get(0).getRelativeStartTokenIndex() == 0) {
			return;
		}

		List<IToken> startTokens = entity.ownStartTokens();
		// Both the first-token check and checkLastTokenType below read from this list, so it must
		// not be empty.
		CCSMAssert.isTrue(0 < startTokens.size(), "No tokens to check.");

		// Statements whose first token is `(` or an identifier are never reported.
		if (NEGATIVE_START_SET.contains(startTokens.get(0).getType())) {
			return;
		}
		// The option tests only for a single one-line return child. It does not look at the
		// statement kind, so it also applies to loops.
		if (allowIfs && entity.getChildren().size() == 1
				&& checkReturnStatement(entity.getChildren().get(0))) {
			return;
		}

		// A finding is made only when the statement's own tokens end in `)`, `else` or `do`.
		if (checkLastTokenType(startTokens, EnumSet.of(ETokenType.RPAREN, ETokenType.ELSE, ETokenType.DO))) {
			createFinding(getStatementName(startTokens) + " statement without braces", entity.getStartLine());
		}
	}

	/**
	 * Checks if the tokens end with a specific token type
	 */
	private static boolean checkLastTokenType(List<IToken> tokens, EnumSet<ETokenType> types) {
		return types.contains(tokens.get(tokens.size() - 1).getType());
	}

	/**
	 * Returns <code>true</code> if the entity only contains a return statement
	 * that is on the same line as the parent if statement occurred.
	 */
	private static boolean checkReturnStatement(ShallowEntity entity) {
		// Accepts `if (x) return y;` written on one line. A return that wraps onto a second line,
		// or that starts on a line after the if, is rejected.
		return !entity.hasChildren() && entity.ownStartTokens().get(0).getType().equals(ETokenType.RETURN)
				&& entity.getParent().getStartLine() == entity.getStartLine()
				&& entity.getStartLine() == entity.getEndLine();
	}

	/**
	 * Returns the name of the statement: the text of the token before the first
	 * left paren, otherwise the text of the first <code>else</code> or
	 * <code>do</code> token, otherwise "block".
	 */
	private static String getStatementName(List<IToken> tokens) {
		String statementName = "block";

		int indexFirstLParen = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);

		int indexElseOrDo = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.ELSE, ETokenType.DO);

		// A `(` at index 0 has no token before it, so the code falls through to else/do. For
		// `while (c)` the name is "while", and for `else if (c)` it is "if".
		if (indexFirstLParen > 0) {
			statementName = tokens.get(indexFirstLParen - 1).getText();
		} else if (indexElseOrDo != -1) {
			statementName = tokens.get(indexElseOrDo).getText();
		}

		return statementName;
	}

}
