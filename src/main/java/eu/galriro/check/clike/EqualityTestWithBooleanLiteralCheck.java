/*
 * Flags comparisons of a boolean literal with == or !=, such as `x == true` or `false != y`. Each
 * statement's own start tokens are split at && and || into operands. An operand is examined only
 * if it holds an operator next to a literal. In C#, operands that contain a ? token or use a
 * variable typed as nullable are skipped, because there the comparison with a literal is needed
 * rather than redundant. Findings land on the first token of each matching pair.
 */
package eu.galriro.check.clike;

import static eu.galriro.check.framework.scanner.ETokenType.ANDAND;
import static eu.galriro.check.framework.scanner.ETokenType.BOOLEAN_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.EQEQ;
import static eu.galriro.check.framework.scanner.ETokenType.NOTEQ;
import static eu.galriro.check.framework.scanner.ETokenType.OROR;
import static eu.galriro.check.framework.scanner.ETokenType.QUESTION;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.contains;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.containsSequence;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenOfTypeSequences;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.getTokenByTypeAndText;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This check finds equality checks against boolean literals.
 */
@Check(name = "Equality check with boolean literal", description = "Checking equality with boolean literals is unnecessarily verbose. For instance, conditions like `if (value == true)` can be simplified to `if (value)`.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.CPP,
		ELanguage.CS, ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE,
				ECheckParameter.TYPE_RESOLUTION })
public class EqualityTestWithBooleanLiteralCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		// For example, `a == true && b || c != false` is split at the two operators into three
		// operands, and only the first and last reach the pattern search.
		List<List<IToken>> literals = TokenStreamUtils.split(tokens, ANDAND, OROR);

		// The scope lookup and variable names are computed once per statement, before the operand
		// loop, but only the C# branch reads them.
		ITypeResolution typeResolution = context.getTypeResolution(ECodeViewOption.FILTERED);
		ScopedTypeLookup scopedTypeLookup = typeResolution.getTypeLookup(entity);
		Set<String> variableNames = scopedTypeLookup.getAllVariables();

		for (List<IToken> literalTokens : literals) {
			// This list is created fresh for each operand because the stored indexes are positions
			// in that operand's tokens, not in the whole statement.
			List<Integer> literalIndexes = new ArrayList<>();

			// This is a quick pre-filter using the same four sequences that are searched again
			// below.
			if (!containsEqualityCheckAgainstBooleanLiteral(literalTokens)) {
				continue;
			}

			boolean languageIsCSharp = context.getLanguage() == ELanguage.CS;
			// Short-circuiting keeps the type lookup from running for languages other than C#.
			boolean literalContainsNullConditionalOperatorCSharp = languageIsCSharp
					&& containsNullConditionalOperatorCSharp(literalTokens, variableNames, scopedTypeLookup);

			// avoid checks against null conditional boolean in C#
			if (languageIsCSharp && literalContainsNullConditionalOperatorCSharp) {
				continue;
			}

			// Each call adds the start index of every match. For `x == true` the finding lands on
			// `==`, and for `true != x` it lands on `true`. Duplicates are not removed, so `x ==
			// true == y` matches two patterns and gives two findings.
			addIndexOfTokenSequences(literalIndexes, literalTokens, EQEQ, BOOLEAN_LITERAL);
			addIndexOfTokenSequences(literalIndexes, literalTokens, NOTEQ, BOOLEAN_LITERAL);
			addIndexOfTokenSequences(literalIndexes, literalTokens, BOOLEAN_LITERAL, EQEQ);
			addIndexOfTokenSequences(literalIndexes, literalTokens, BOOLEAN_LITERAL, NOTEQ);

			for (Integer literalIndex : literalIndexes) {
				createFinding("Avoid comparisons to boolean literals", literalTokens.get(literalIndex));
			}
		}
	}

	/** Returns whether the given literal uses the nullable types in C#. */
	private static boolean containsNullConditionalOperatorCSharp(List<IToken> tokens, Set<String> variableNames,
			ScopedTypeLookup scopedTypeLookup) {
		// Any QUESTION token in the operand is enough to skip it, without looking at any variable
		// types.
		if (contains(tokens, QUESTION)) {
			return true;
		}
		// Only variables in scope that appear as identifiers in this operand are considered.
		for (String variableName : variableNames) {
			if (variableIsUsedInLiteral(tokens, variableName)) {
				TypedVariable typedVariable = scopedTypeLookup.getTypeInfo(variableName);
				UnmodifiableList<IToken> declaringEntityOfVariableTokens = typedVariable.getDeclaringEntity()
						.ownStartTokens();
				// The resolved type name must equal "Nullable" exactly.
				if (typedVariable.getTypeName().equals("Nullable")) {
					return true;
				}

				// When the type could not be resolved, a ? among the declaring entity's tokens, as
				// in `bool? flag`, is taken as a nullable declaration.
				if (typedVariable.getTypeName().equals("<unknown type>") && contains(declaringEntityOfVariableTokens,
						QUESTION)) {
					return true;
				}

			}
		}
		// Reached when the operand has no ? and uses no variable found to be nullable.
		return false;
	}

	/**
	 * @param literalTokens
	 *            the tokens of the literal.
	 * @param variableName
	 *            name of the variable to be searched in the literalTokens.
	 * @return true if the variable is used in the literal, false otherwise.
	 */
	private static boolean variableIsUsedInLiteral(List<IToken> literalTokens, String variableName) {
		// Matching is by identifier text only, and a null result means the name does not occur.
		return getTokenByTypeAndText(literalTokens, variableName,
				CollectionUtils.asHashSet(ETokenType.IDENTIFIER)) != null;
	}

	/**
	 * Tests if there's a sequence containing an equals operator to a boolean
	 * literal.
	 */
	private static boolean containsEqualityCheckAgainstBooleanLiteral(List<IToken> tokens) {
		// All four orders are accepted, so the literal may stand on either side of == or !=.
		return containsSequence(tokens, EQEQ, BOOLEAN_LITERAL) || containsSequence(tokens, NOTEQ, BOOLEAN_LITERAL)
				|| containsSequence(tokens, BOOLEAN_LITERAL, EQEQ)
				|| containsSequence(tokens, BOOLEAN_LITERAL, NOTEQ);
	}

	private static void addIndexOfTokenSequences(List<Integer> indexes, List<IToken> tokens,
			ETokenType... tokenTypes) {
		// Searching from index 0 covers the whole operand, and the matches are appended to the
		// existing list.
		indexes.addAll(firstTokenOfTypeSequences(tokens, 0, tokenTypes));
	}
}
