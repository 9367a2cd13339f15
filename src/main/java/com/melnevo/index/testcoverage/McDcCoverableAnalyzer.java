package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.DecisionProbe;
import org.solmerio.engine.sourcecode.coverage.McDcCondition;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/**
 * Determines what can be covered in terms of MC/DC (modified condition/decision coverage) in a C or C++ file, for
 * files without uploaded probe coverage: one {@link DecisionProbe} per decision (the condition of an
 * {@code if}, {@code while}, {@code do-while} or {@code for}), without executions, with one unfulfilled
 * {@link McDcCondition} per atomic condition of the decision (the operands of its {@code &&} and {@code ||}).
 */
public class McDcCoverableAnalyzer {

	/** The languages whose decisions can be analyzed. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.C, ELanguage.CPP);

	/** The keywords introducing a decision in parentheses. */
	private static final Set<ETokenType> DECISION_KEYWORDS = EnumSet.of(ETokenType.IF, ETokenType.WHILE,
			ETokenType.FOR);

	/** The operators separating the conditions of a decision. */
	private static final Set<ETokenType> CONDITION_SEPARATORS = EnumSet.of(ETokenType.ANDAND, ETokenType.OROR);

	/**
	 * Returns the coverable probes of the file: a decision probe for each decision, marked as not uploaded.
	 *
	 * @throws SolmeRioException
	 *             if the file is of an unsupported language or its decisions cannot be delimited
	 */
	public ProbeCoverageInfo analyze(TokenElementInfo element) throws SolmeRioException {
		if (!SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
			throw new SolmeRioException("MC/DC coverable analysis is not supported for language "
					+ element.getLanguage() + " of " + element.getUniformPath());
		}

		List<IToken> tokens = element.getRawTokens();
		ProbeCoverageInfo result = new ProbeCoverageInfo(false);
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (!DECISION_KEYWORDS.contains(token.getType())) {
				continue;
			}
			if (i + 1 >= tokens.size() || tokens.get(i + 1).getType() != ETokenType.LPAREN) {
				continue;
			}
			int closingIndex = findClosingParenthesis(tokens, i + 1, element);
			List<IToken> decisionTokens = tokens.subList(i + 2, closingIndex);
			if (token.getType() == ETokenType.FOR) {
				decisionTokens = extractForLoopCondition(decisionTokens);
			}
			if (!decisionTokens.isEmpty()) {
				result.addProbe(createDecisionProbe(token.getLineNumber() + 1, decisionTokens));
			}
		}
		return result;
	}

	/** Returns the index of the parenthesis closing the one at the given index. */
	private static int findClosingParenthesis(List<IToken> tokens, int openingIndex, TokenElementInfo element)
			throws SolmeRioException {
		int depth = 0;
		for (int i = openingIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		throw new SolmeRioException("Unbalanced parentheses after line "
				+ (tokens.get(openingIndex).getLineNumber() + 1) + " in " + element.getUniformPath());
	}

	/**
	 * Returns the condition of the head of a for loop (the part between the two top-level semicolons), or an empty
	 * list for a range-based loop or a loop without condition.
	 */
	private static List<IToken> extractForLoopCondition(List<IToken> headTokens) {
		List<Integer> semicolons = new ArrayList<>();
		int depth = 0;
		for (int i = 0; i < headTokens.size(); i++) {
			ETokenType type = headTokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (type == ETokenType.SEMICOLON && depth == 0) {
				semicolons.add(i);
			}
		}
		if (semicolons.size() < 2) {
			return new ArrayList<>();
		}
		return headTokens.subList(semicolons.get(0) + 1, semicolons.get(1));
	}

	/** Creates the probe of a decision with one unfulfilled condition per atomic condition. */
	private static DecisionProbe createDecisionProbe(int line, List<IToken> decisionTokens) {
		DecisionProbe probe = new DecisionProbe(line, 0, 0);
		List<List<IToken>> conditions = new ArrayList<>();
		collectConditions(decisionTokens, conditions);
		for (List<IToken> condition : conditions) {
			StringBuilder description = new StringBuilder();
			for (IToken token : condition) {
				if (description.length() > 0) {
					description.append(' ');
				}
				description.append(token.getText());
			}
			probe.addCondition(new McDcCondition(false, description.toString()));
		}
		return probe;
	}

	/**
	 * Splits the expression at its top-level {@code &&} and {@code ||} into operands and adds the atomic ones to the
	 * result. An operand that is negated or enclosed in parentheses and combines further conditions (e.g.
	 * {@code !(a || b)}) is split recursively; other parentheses (e.g. of function calls) are not looked into.
	 */
	private static void collectConditions(List<IToken> expression, List<List<IToken>> result) {
		List<List<IToken>> operands = splitAtTopLevelSeparators(expression);
		if (operands.size() == 1) {
			List<IToken> inner = stripNegationAndParentheses(expression);
			if (inner.size() < expression.size() && splitAtTopLevelSeparators(inner).size() > 1) {
				collectConditions(inner, result);
			} else if (!expression.isEmpty()) {
				result.add(expression);
			}
			return;
		}
		for (List<IToken> operand : operands) {
			collectConditions(operand, result);
		}
	}

	/** Splits the tokens at the {@code &&} and {@code ||} outside of parentheses; empty parts are dropped. */
	private static List<List<IToken>> splitAtTopLevelSeparators(List<IToken> tokens) {
		List<List<IToken>> parts = new ArrayList<>();
		int depth = 0;
		int partStart = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (depth == 0 && CONDITION_SEPARATORS.contains(type)) {
				addIfNotEmpty(parts, tokens.subList(partStart, i));
				partStart = i + 1;
			}
		}
		addIfNotEmpty(parts, tokens.subList(partStart, tokens.size()));
		return parts;
	}

	/** Adds the part to the parts if it is not empty. */
	private static void addIfNotEmpty(List<List<IToken>> parts, List<IToken> part) {
		if (!part.isEmpty()) {
			parts.add(part);
		}
	}

	/**
	 * Removes leading negations and parentheses enclosing the whole expression, e.g. {@code !(a || b)} becomes
	 * {@code a || b}. Returns the expression itself if there is nothing to remove.
	 */
	private static List<IToken> stripNegationAndParentheses(List<IToken> expression) {
		List<IToken> result = expression;
		while (!result.isEmpty()) {
			if (result.get(0).getType() == ETokenType.NOT) {
				result = result.subList(1, result.size());
			} else if (isEnclosedInParentheses(result)) {
				result = result.subList(1, result.size() - 1);
			} else {
				break;
			}
		}
		return result;
	}

	/** Returns whether the first token opens a parenthesis closed by the last token. */
	private static boolean isEnclosedInParentheses(List<IToken> tokens) {
		if (tokens.size() < 2 || tokens.get(0).getType() != ETokenType.LPAREN
				|| tokens.get(tokens.size() - 1).getType() != ETokenType.RPAREN) {
			return false;
		}
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
				if (depth == 0 && i < tokens.size() - 1) {
					return false;
				}
			}
		}
		return true;
	}
}
