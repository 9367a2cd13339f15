/*
 * Reports calls to the time and date functions of time.h in C++ statements. This class supplies
 * the ten names, and the inherited bases select STATEMENT nodes and receive the names through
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

/** Any functions defined in '<time.h>' shall not be used. */
@Check(name = "Forbidden time and date functions", description = "Any functions defined in `<time.h>` should not be used.", groupName = "Embedded Software", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "21.10", ruleset = ERuleset.MISRA)
public class ForbiddenTimeDateFunctionsCheck extends UnwantedStatementsCheckBase {

	/** List of all forbidden methods */
	public static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("difftime", "time", "clock", "asctime",
			"ctime", "strftime", "wcsftime", "gmtime", "localtime", "mktime");

	@Override
	protected Set<String> getUnwantedMethods() {
		// Returns the shared static set unchanged.
		return FORBIDDEN_METHODS;
	}

}
