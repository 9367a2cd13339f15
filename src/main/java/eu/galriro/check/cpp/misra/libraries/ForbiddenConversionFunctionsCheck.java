/*
 * Reports calls to atof, atoi, atol and atoll in C++ code. The class only supplies the set of
 * names. The inherited UnwantedStatementsCheckBase restricts the search to STATEMENT nodes through
 * its XPath, and its parent UnwantedMethodCallsCheckBase receives the names from
 * getUnwantedMethods.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** The functions atof, atoi, atol and atoll of <stdlib.h> shall not be used. */
@Check(name = "Dangerous string to number conversion functions", description = "The functions `atof`, `atoi`, `atol` and `atoll` should not be used because of undefined behaviour in case of errors.", defaultEnablement = EFindingEnablement.YELLOW, groupName = "Bad practice", languages = {
		ELanguage.CPP }, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
@CheckRuleset(ruleId = "21.7", ruleset = ERuleset.MISRA)
public class ForbiddenConversionFunctionsCheck extends UnwantedStatementsCheckBase {

	/** List of all forbidden methods */
	public static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("atof", "atoi", "atol", "atoll");

	@Override
	protected Set<String> getUnwantedMethods() {
		// Returns the same static set on every call rather than building a new one, so any change
		// to FORBIDDEN_METHODS changes what this check reports.
		return FORBIDDEN_METHODS;
	}

}
