package eu.galriro.check.cpp.clang;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.check.util.clang.misra.EEssentialType;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXType;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.IClangCursorVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * MISRA C:2012, 10.6 - The value of a composite expression shall not be assigned to an object with wider essential type.
 */
@Check(name = "Don't assign to wider essential type", description = "" //
		+ "Do not assign the result of an expression to a wider essential type.\n"
		+ "* MISRA C:2012, 10.6 - The value of a composite expression shall not be assigned to an object with wider essential type\n", groupName = "Embedded Software", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.CLANG)
@CheckRuleset(ruleId = "10.6", ruleset = ERuleset.MISRA)
public class CompositeExpressionAssignmentTypeCheck extends CheckImplementationBase {

	/** The value of a resolved type of a builtin function */
	public static final String CLANG_BUILTIN_FN_TYPE = "<builtin fn type>";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// this check is specific to C, not C++
		if (CppLanguageFeatureParser.isCpp(context.getUniformPath(), context.getTokens(ECodeViewOption.UNFILTERED))) {
			return;
		}
		ClangTranslationUnitWrapper clangTranslationUnitWrapper = context.getClangTranslationUnitWrapper();
		List<Pair<CheckTextRegionLocation, String>> findings = checkCompositeExpressionAssignments(clangTranslationUnitWrapper,
				context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT));
		for (Pair<CheckTextRegionLocation, String> finding : findings) {
			context.createFindingForOffsets(finding.getSecond(), finding.getFirst().rawStartOffset,
					finding.getFirst().rawEndOffset, ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);
		}
	}

	/**
	 * Checks the translation unit for composite expression assignments.
	 */
	private List<Pair<CheckTextRegionLocation, String>> checkCompositeExpressionAssignments(
			ClangTranslationUnitWrapper translationUnitWrapper, String text) {

		CXCursor rootCursor = translationUnitWrapper.getMainRootCursor();
		List<Pair<CheckTextRegionLocation, String>> findings = new ArrayList<>();

		ClangBinding.visitChildren(rootCursor, new IClangCursorVisitor() {

			@Override
			public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
				// Both searches run on every cursor and return empty for other kinds. Always
				// recursing also reaches assignments and calls nested inside these.
				findAssignmentToWiderType(cursor, text).ifPresent(findings::add);
				findCallWithWiderParameterType(cursor).ifPresent(findings::add);
				return CXChildVisitResult.CXChildVisit_Recurse;
			}
		});

		return findings;
	}

	/**
	 * Checks if a function call has parameter that would be wider than the type
	 * provided to it, e.g. function taking {@code short} being called with an
	 * expression of type {@code int}.
	 */
	private Optional<Pair<CheckTextRegionLocation, String>> findCallWithWiderParameterType(CXCursor cursor) {
		if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_CallExpr) {
			return Optional.empty();
		}

		// Expected contents: function name, then parameter expressions
		List<CXCursor> children = ClangUtils.getDirectChildren(cursor);

		if (children.isEmpty()) {
			return Optional.empty();
		}

		// The first child is the callee expression; the remaining children are the actual
		// arguments in order.
		Optional<CXType> resolvedFunctionType = resolveFunctionType(children.get(0));
		List<CXCursor> actualParameters = children.subList(1, children.size());

		if (!resolvedFunctionType.isPresent()
				// We don't want to handle and most likely won't know the exact
				// behavior on builtin functions.
				|| CLANG_BUILTIN_FN_TYPE.equals(Clang.clang_getCString(Clang.clang_getTypeSpelling(resolvedFunctionType.get())))
				// nothing to match without parameters
				|| actualParameters.isEmpty()) {
			return Optional.empty();
		}

		// After this check succeeds, the argument count equals the formal count. That keeps
		// clang_getArgType indices below in range.
		int numFormalParameters = Clang.clang_getNumArgTypes(resolvedFunctionType.get());
		if (!checkNumberOfParametersMatch(cursor, actualParameters, numFormalParameters)) {
			return Optional.empty();
		}

		List<Integer> parameterIndicesWithWiderType = getParameterIndicesWithWiderType(resolvedFunctionType.get(),
				actualParameters, numFormalParameters);
		if (parameterIndicesWithWiderType.isEmpty()) {
			return Optional.empty();
		}

		String message = buildParameterFindingMessage(parameterIndicesWithWiderType);
		Optional<CheckTextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);
		if (!cursorLocation.isPresent()) {
			return Optional.empty();
		}

		return Optional.of(Pair.createPair(cursorLocation.get(), message));
	}

	/** Make sure the number of formal and actual parameters match */
	private boolean checkNumberOfParametersMatch(CXCursor cursor, List<CXCursor> actualParameters,
			int numFormalParameters) {
		// nothing to compare without formal parameters
		if (numFormalParameters == 0) {
			// With no formal parameters there is nothing to compare, so the call gets no finding.
			return false;
		}
		// something went wrong or there is something we don't know, to avoid
		// an exception we try to print some debug info
		if (actualParameters.size() != numFormalParameters) {
			String startLine = ClangUtils.createTextRegionLocation(cursor)
					.map(loc -> String.valueOf(loc.rawStartLine))
					.orElse("?");
			getLogger().warn("Found inconsistent number of parameters in function call in " + context.getUniformPath()
					+ ":" + startLine + " " + numFormalParameters + " vs " + actualParameters.size());
			return false;
		}
		return true;
	}

	/** Find out actual parameter types that are wider than the formal parameter types */
	private static List<Integer> getParameterIndicesWithWiderType(CXType resolvedFunctionType,
			List<CXCursor> actualParameters, int numFormalParameters) {
		List<Integer> parameterIndicesWithWiderType = new ArrayList<>(numFormalParameters);
		for (int i = 0; i < actualParameters.size(); i++) {
			// Typedefs are resolved so a typedef'd parameter is compared by its underlying type.
			CXType formalParameterType = ClangUtils.resolveTypedefs(Clang.clang_getArgType(resolvedFunctionType, i));
			if (formalParameterIsEssentiallyWiderThanActualParameter(formalParameterType, actualParameters.get(i))) {
				parameterIndicesWithWiderType.add(i);
			}
		}
		return parameterIndicesWithWiderType;
	}

	/** Check if the formal parameter has a wider essential type than the actual parameter */
	private static boolean formalParameterIsEssentiallyWiderThanActualParameter(CXType formalParameterType,
			CXCursor actualParameter) {
		Optional<EEssentialType> formalParameterEssentialType = EEssentialType.fromClangResolvedType(formalParameterType);
		Optional<EEssentialType> actualParameterEssentialType = EEssentialType.getEssentialTypeOfCursor(actualParameter);
		// If either essential type cannot be determined, the parameter is not reported.
		return formalParameterEssentialType.isPresent() && actualParameterEssentialType.isPresent()
				&& formalParameterEssentialType.get().isWiderThan(actualParameterEssentialType.get());
	}

	/** Compose finding message */
	private static String buildParameterFindingMessage(List<Integer> findingIndices) {
		// Indices are shown 1-based. Example: indices [0, 2] end the message with "1, 3".
		return StringUtils.pluralize("Assignment to wider essential parameter type in parameter", findingIndices.size())
				+ " " + findingIndices.stream().map(x -> String.valueOf(x + 1)).collect(Collectors.joining(", "));
	}

	/** Resolve the type of the called function from its name reference */
	private static Optional<CXType> resolveFunctionType(CXCursor functionCallNameCursor) {
		// We need to distinguish function pointers from regular function calls. Consider these:
		// -> function pointer: (*fptr)()
		// -> function call: ((function()))
		// Thus, the best way seems to be to look for the DeclRefExpr (the thing that names the function)
		// and then get its resolved type (for function calls)
		CXCursor functionNameCursor = CollectionUtils
				.getAny(ClangUtils.findChildrenWithKindRecursively(functionCallNameCursor, CXCursorKind.CXCursor_DeclRefExpr));
		// A callee without a DeclRefExpr yields no type, so the call is skipped.
		if (functionNameCursor == null) {
			return Optional.empty();
		}
		Optional<CXType> resolvedFunctionType = Optional.of(ClangUtils.resolveTypedefs(Clang.clang_getCursorType(functionNameCursor)));
		return resolvedFunctionType;
	}

	/**
	 * Checks whether the given cursor contains an assignment to an object with a
	 * wider type than the expression itself.
	 */
	private Optional<Pair<CheckTextRegionLocation, String>> findAssignmentToWiderType(CXCursor cursor, String text) {
		if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_BinaryOperator
				|| !ClangUtils.getBinaryOperatorText(cursor, text).equals(Optional.of("="))) {
			return Optional.empty();
		}

		List<CXCursor> children = ClangUtils.getDirectChildren(cursor);
		// Children are taken as the assignment target and the assigned value, in that order.
		CXCursor lhs = children.get(0);
		CXCursor rhs = children.get(1);

		Optional<EEssentialType> lhsEssentialType = EEssentialType.getEssentialTypeOfCursor(lhs);
		Optional<EEssentialType> rhsEssentialType = EEssentialType.getEssentialTypeOfCursor(rhs);

		// A finding needs both essential types and the target strictly wider. Example: an int
		// expression assigned to an object declared long.
		if (lhsEssentialType.isPresent() && rhsEssentialType.isPresent()
				&& lhsEssentialType.get().isWiderThan(rhsEssentialType.get())) {
			Optional<CheckTextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);
			Optional<String> nameOrExpression = ClangUtils.getCompleteNodeText(lhs, text);
			// If the location or the target text is unavailable, the assignment is silently not
			// reported.
			if (cursorLocation.isPresent() && nameOrExpression.isPresent()) {
				return Optional.of(Pair.createPair(cursorLocation.get(),
						"Assignment to wider essential type " + StringUtils.truncate(nameOrExpression.get(), 8, "...")));
			}
		} else {
			return Optional.empty();
		}

		return Optional.empty();
	}
}
