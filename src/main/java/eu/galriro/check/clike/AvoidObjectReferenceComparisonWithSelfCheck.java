/*
 * Reports `==`, `!=`, `===` and `!==` comparisons to the inherited base check, working on the
 * unfiltered preprocessed code view. Every such operator token is a candidate, and the token just
 * after it is taken as the second operand. For C++ operands, Clang resolves the operand's type,
 * and floating-point types are exempt because under IEEE 754 a NaN is not equal to itself.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.AvoidObjectComparisonWithSelfCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

/**
 * Check for comparing reference equality of an object with itself.
 */
@Check(name = "Object reference comparison with itself", description = "`==`, `!=`, `===` or `!==` with the same object for both operands will always return true.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = { ELanguage.JAVASCRIPT,
		ELanguage.CPP, ELanguage.CS, ELanguage.JAVA, ELanguage.OBJECTIVE_C }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE,
				ECheckParameter.CLANG })
public class AvoidObjectReferenceComparisonWithSelfCheck extends AvoidObjectComparisonWithSelfCheckBase {

	@Override
	protected List<Integer> getIndicesOfComparisonExpression(List<IToken> tokens) {
		// The same four operator types are searched in every language.
		return TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ, ETokenType.EQEQEQ,
				ETokenType.NOTEQEQ));
	}

	@Override
	protected int getSecondOperandIndex(int index) {
		// Only one token is taken as the operand: in `a == a` the operator at 1 gives operand
		// index 2.
		return index + 1;
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.UNFILTERED_PREPROCESSED;
	}

	@Override
	protected boolean isRuleException(IToken operand) {
		// Other languages skip the Clang lookup and never get the exception.
		if (operand.getLanguage() != ELanguage.CPP) {
			return false;
		}
		CXCursor rootCursor = context.getClangTranslationUnitWrapper().getMainRootCursor();
		Optional<CXCursor> cursor = ClangUtils.getCursorForToken(operand, rootCursor);
		// Without a cursor for the token, the comparison is not exempted.
		if (!cursor.isPresent()) {
			return false;
		}
		CXTypeKind type = Clang.clang_getCursorType(cursor.get()).getKind();
		// Integer, pointer and all other type kinds return false.
		return type == CXTypeKind.CXType_Float || type == CXTypeKind.CXType_Float16
				|| type == CXTypeKind.CXType_Float128 || type == CXTypeKind.CXType_Double
				|| type == CXTypeKind.CXType_LongDouble;
	}
}
