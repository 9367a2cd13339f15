/*
 * Reports method parameters that are assigned or incremented inside their method. For each method,
 * every identifier in its header is treated as a possible parameter name. Each primitive statement
 * is then searched for assignment operators, and the identifiers beside them are checked against
 * that name set.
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
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Finds reassignments of method parameters.
 */
@Check(name = "Avoid reassigning parameter value", description = "Reassigning values to method parameters is not recommended. Consider to use temporary local variables instead.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidReassigningParametersCheck extends EntityCheckBase {

	// `++` and `--` are included so that postfix forms such as `count++` are caught by the check
	// on the token before the operator.
	private static final EnumSet<ETokenType> ASSIGNMENT_OPERATORS = EnumSet.of(ETokenType.EQ, ETokenType.MINUSEQ,
			ETokenType.MINUSMINUS, ETokenType.PLUSEQ, ETokenType.PLUSPLUS, ETokenType.PLUSEQ, ETokenType.MINUSEQ,
			ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.ANDEQ, ETokenType.OREQ, ETokenType.XOREQ,
			ETokenType.MODEQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ);

	// For these operators the operand may instead follow, as in `++count`, so the token after is
	// checked as well.
	private static final EnumSet<ETokenType> UNARY_PREFIX_OPERATORS = EnumSet.of(ETokenType.MINUSMINUS,
			ETokenType.PLUSPLUS);

	@Override
	protected String getXPathSelectionString() {
		return "//METHOD";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> methodStartTokens = entity.ownStartTokens();

		// All identifier tokens of the header are taken, not only parameter names. For `void
		// f(String s)` the set is {f, String, s}.
		Set<String> parameterNames = TokenStreamUtils.findAll(methodStartTokens, EnumSet.of(ETokenType.IDENTIFIER))
				.stream().map(methodStartTokens::get).map(IToken::getText).collect(Collectors.toSet());

		List<ShallowEntity> primitiveStatements = ShallowParsingUtils.listPrimitiveStatements(entity.getChildren());
		for (ShallowEntity statement : primitiveStatements) {
			UnmodifiableList<IToken> statementTokens = statement.ownStartTokens();
			List<Integer> assignmentIndices = TokenStreamUtils.findAll(statementTokens, ASSIGNMENT_OPERATORS);

			for (int assignmentIndex : assignmentIndices) {
				ETokenType assignmentType = statementTokens.get(assignmentIndex).getType();

				// The bound check keeps a trailing `++` or `--` from reading past the end of the
				// statement.
				if (UNARY_PREFIX_OPERATORS.contains(assignmentType) && assignmentIndex + 1 < statementTokens.size()) {
					checkIfVariableEqualsToIdentifier(assignmentIndex + 1, statementTokens, parameterNames);
				}

				// This check runs for every operator, prefix ones included. For `x = 1`, `=` is at
				// index 1, so token 0 (`x`) is checked. For `++x` at index 0 it is skipped.
				if (assignmentIndex - 1 >= 0) {
					checkIfVariableEqualsToIdentifier(assignmentIndex - 1, statementTokens, parameterNames);
				}
			}
		}
	}

	private void checkIfVariableEqualsToIdentifier(int assignedVariableTokenIndex,
			UnmodifiableList<IToken> statementTokens, Set<String> parameterNames)
			throws CheckException {
		// A dot before the name means member access. So in `this.a = a` the left `a` is skipped,
		// even when a parameter is called `a`.
		if (assignedVariableTokenIndex - 1 >= 0
				&& statementTokens.get(assignedVariableTokenIndex - 1).getType() == ETokenType.DOT) {
			return;
		}
		IToken assignedVariableToken = statementTokens.get(assignedVariableTokenIndex);
		String variableName = assignedVariableToken.getText();
		// Only a plain identifier in the parameter set is reported. In `arr[i] = 0` the token
		// before `=` is `]`, so nothing is reported.
		if (assignedVariableToken.getType() == ETokenType.IDENTIFIER && parameterNames.contains(variableName)) {
			createFinding("Reassigned value of the method parameter `" + variableName + "`", assignedVariableToken);
		}
	}

}
