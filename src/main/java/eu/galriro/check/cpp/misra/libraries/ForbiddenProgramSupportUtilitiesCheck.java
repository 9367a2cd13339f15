/*
 * Reports calls to abort, exit, getenv and system in C++ statements. The class contributes nothing
 * but this name set. The inherited statement-level base supplies the //STATEMENT XPath, and the
 * method-call base receives the names through getUnwantedMethods.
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

/** The program support utilities abort, exit, getenv, and system shall not be used. */
@Check(name = "Forbidden system calls", description = "The functions `abort`, `exit`, `getenv` and `system` should not be used because of undefined or implementation-specific behaviour.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "21.8", ruleset = ERuleset.MISRA)
public class ForbiddenProgramSupportUtilitiesCheck extends UnwantedStatementsCheckBase {

	/** List of all forbidden methods */
	public static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("abort", "exit", "getenv", "system");

	@Override
	protected Set<String> getUnwantedMethods() {
		// Returns the static FORBIDDEN_METHODS set directly; its four entries are exactly the
		// names listed in the check's description.
		return FORBIDDEN_METHODS;
	}

}
