/*
 * Reports calls to bsearch and qsort in C++ statements. The names live in a two-entry static set.
 * The inherited bases do the work: UnwantedStatementsCheckBase narrows the search to STATEMENT
 * nodes, and UnwantedMethodCallsCheckBase receives the names from getUnwantedMethods.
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

/**
 * <p>
 * The library functions bsearch and qsort of <stdlib.h> shall not be used.
 * </p>
 */
@Check(name = "Forbidden search/sort functions", description = "The functions `bsearch` and `qsort` should not be used because of undefined behaviour caused by inconsistent comparison functions.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "21.9", ruleset = ERuleset.MISRA)
public class ForbiddenSearchSortFunctionsCheck extends UnwantedStatementsCheckBase {

	/** List of all forbidden methods */
	public static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("bsearch", "qsort");

	@Override
	protected Set<String> getUnwantedMethods() {
		// Returns the shared two-name set unchanged, so this check flags only bsearch and qsort
		// and no other stdlib function.
		return FORBIDDEN_METHODS;
	}

}
