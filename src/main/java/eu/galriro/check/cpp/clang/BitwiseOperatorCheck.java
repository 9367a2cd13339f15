package eu.galriro.check.cpp.clang;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXToken;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.IClangCursorVisitor;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * MISRA C++:2008, 5-0-21 - Bitwise operators shall only be applied to operands of unsigned underlying type. 
 * MISRA C:2012, 10.1 - Operands shall not be of an inappropriate essential type.
 */
@Check(name = "Avoid using the ~ operator on signed integers", description = ""//
		+ "Avoid using the ~ operator on signed integers. Part of\n"//
		+ "* MISRA C++:2008, 5-0-21 - Bitwise operators shall only be applied to operands of unsigned underlying type\n"//
		+ "* MISRA C:2012, 10.1 - Operands shall not be of an inappropriate essential type\n", groupName = "Embedded Software", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.CLANG)
@CheckRuleset(ruleId = "10.1", ruleset = ERuleset.MISRA)
public class BitwiseOperatorCheck extends CheckImplementationBase {

	/** The exact string for the bitwise-not operator. */
	private static final String BITWISE_NOT_OPERATOR = "~";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		ClangTranslationUnitWrapper clangTranslationUnitWrapper = context.getClangTranslationUnitWrapper();
		List<Pair<CheckTextRegionLocation, String>> findings = checkBitwiseOperatorUse(clangTranslationUnitWrapper,
				context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT));
		for (Pair<CheckTextRegionLocation, String> finding : findings) {
			// The offsets refer to the unfiltered content. This must match the view that the file
			// text passed to the visitor was taken from.
			context.createFindingForOffsets(finding.getSecond(), finding.getFirst().rawStartOffset,
					finding.getFirst().rawEndOffset, ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);
		}
	}

	/**
	 * Checks the translation unit for use of the bitwise NOT operator ~ on signed
	 * integers.
	 */
	private List<Pair<CheckTextRegionLocation, String>> checkBitwiseOperatorUse(
			ClangTranslationUnitWrapper translationUnitWrapper, String fileText) {
		SWIGTYPE_p_CXTranslationUnitImpl translationUnit = translationUnitWrapper.getMainTranslationUnit();
		CXCursor rootCursor = translationUnitWrapper.getMainRootCursor();
		BitwiseOperatorCheckVisitor visitor = new BitwiseOperatorCheckVisitor(translationUnit, context, fileText);
		ClangBinding.visitChildren(rootCursor, visitor);
		return visitor.findings;
	}

	/**
	 * Visitor to find usage of the bitwise NOT operator on signed integers.
	 */
	private static class BitwiseOperatorCheckVisitor implements IClangCursorVisitor {

		/** The translation unit which is traversed. */
		private SWIGTYPE_p_CXTranslationUnitImpl translationUnit;
		/** The findings found so far. */
		private List<Pair<CheckTextRegionLocation, String>> findings = new ArrayList<>();
		/** The current check context. */
		private ICheckContext context;
		/** The unfiltered content of the file being checked. */
		private String fileText;

		/**
		 * @param translationUnit the translation unit which is traversed.
		 * @param context         The current check context
		 * @param fileText        the unfiltered content of the file being checked.
		 */
		public BitwiseOperatorCheckVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, ICheckContext context,
				String fileText) {
			this.translationUnit = translationUnit;
			this.context = context;
			this.fileText = fileText;
		}

		/**
		 * This visitor is called for every cursor in the AST and checks for usages of
		 * the unary operator ~ on signed int expressions.
		 */
		@Override
		public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
			// Non-unary cursors are descended into, so operators nested in any statement or
			// expression are reached.
			if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_UnaryOperator) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}
			// The token at the cursor location is compared below. This rejects every other unary
			// operator, such as '-', '!' or '++'.
			CXToken token = Clang.clang_getToken(translationUnit, Clang.clang_getCursorLocation(cursor));
			// When no token is found here, keep descending rather than reporting.
			if (token == null) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}
			if (!BITWISE_NOT_OPERATOR
					.equals(Clang.clang_getCString(Clang.clang_getTokenSpelling(translationUnit, token)))) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}
			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);
			if (children.isEmpty()) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}
			CXCursor child = children.get(0);
			// Only an operand whose type is exactly plain int is reported. Other signed types such
			// as short, long or signed char produce no finding.
			if (Clang.clang_getCursorKind(child) == CXCursorKind.CXCursor_FirstExpr
					&& Clang.clang_getCursorType(child).getKind() == CXTypeKind.CXType_Int) {
				Optional<CheckTextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);
				if (!cursorLocation.isPresent()) {
					// Continue skips the children of this operator, so nested '~' inside a
					// reported operand is not visited again.
					return CXChildVisitResult.CXChildVisit_Continue;
				}
				Optional<String> nameOrExpression = ClangUtils.getCompleteNodeText(child, fileText);
				findings.add(Pair.createPair(cursorLocation.get(),
						"Finding: Must not use ~ on signed int " + StringUtils.truncate(nameOrExpression.orElse(""), 8, "...")));
				return CXChildVisitResult.CXChildVisit_Continue;
			}
			return CXChildVisitResult.CXChildVisit_Recurse;
		}
	}
}
