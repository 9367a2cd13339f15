/*
 * Reports calls to type-generic math names, but only in files that include tgmath.h. execute first
 * scans the filtered token stream for that include. If the include is absent, it returns without
 * searching. Otherwise it delegates to the inherited statement-level method-call search, which
 * uses the name set from getUnwantedMethods.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** The Standard Library tgmath.h shall not be used. */
@Check(name = "Forbidden type-generic math functions", description = "Any type-generic macros defined in `<tgmath.h>` should not be used, because undefined behaviour could occur", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "21.11", ruleset = ERuleset.MISRA)
public class ForbiddenTypeGenericMathFunctionsCheck extends UnwantedStatementsCheckBase {

	/** List of all forbidden methods */
	public static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("fabs", "exp", "log", "pow", "sqrt",
			"sin", "cos", "tan", "asin", "acos", "atan", "sinh", "cosh", "tanh", "asinh", "acosh", "atanh", "atan2",
			"cbrt", "ceil", "copysign", "erf", "erfc", "exp2", "expm1", "fdim", "floor", "fma", "fmax", "fmin", "fmod",
			"frexp", "hypot", "ilogb", "ldexp", "lgamma", "llrint", "llround", "log10", "log1p", "log2", "logb", "lrint",
			"lround", "nearbyint", "nextafter", "nexttoward", "remainder", "remquo", "rint", "round", "scalbln",
			"scalbn", "tgamma", "trunc", "carg", "conj", "creal", "cimag", "cproj");

	@Override
	public void execute() throws CheckException {
		// The names also exist as ordinary math.h or cmath functions, so the gate is needed. For
		// example, sqrt(x) in a file that includes only <math.h> is not reported, while the same
		// call becomes a finding once #include <tgmath.h> is added.
		if (!includesTgmath()) {
			return;
		}

		// Runs the inherited search over STATEMENT nodes with FORBIDDEN_METHODS. This is reached
		// only after the include test has passed.
		super.execute();
	}

	/**
	 * Returns true, if the file includes the <tgmath.h> header
	 */
	private boolean includesTgmath() throws CheckException {
		// Stops at the first include token whose text contains <tgmath.h>. Only the angle-bracket
		// form is recognised, so #include "tgmath.h" leaves the check inactive.
		return CollectionUtils.anyMatch(context.getTokens(ECodeViewOption.FILTERED),
				token -> token.getType() == ETokenType.PREPROCESSOR_INCLUDE
						&& token.getText().contains("<tgmath.h>"));
	}

	@Override
	protected Set<String> getUnwantedMethods() {
		// Returns the static set, including complex-number names such as creal and cimag alongside
		// the real ones.
		return FORBIDDEN_METHODS;
	}

}
