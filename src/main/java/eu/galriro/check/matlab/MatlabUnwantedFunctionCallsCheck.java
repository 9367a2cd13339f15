/*
 * Configures the shared unwanted-call check for MATLAB by supplying the forbidden function names
 * and the entities to search. By default the names are pause, keyboard and input. How calls are
 * matched and reported is left to UnwantedMethodCallsCheckBase.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Reports calls of unwanted Matlab functions.
 */
@Check(name = "Matlab unwanted method calls",
		description = "Certain methods like console or debugging methods should be avoided "
				+ "in code because they could introduce unwanted side effects or reduce performance.",
		groupName = "Statement conventions",
		defaultEnablement = EFindingEnablement.YELLOW,
		languages = ELanguage.MATLAB,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MatlabUnwantedFunctionCallsCheck extends UnwantedMethodCallsCheckBase {

	/** Names of methods that should not be called. */
	@CheckOption(name = "Matlab Unwanted Methods", description = "Names of methods that should not be called, "
			+ "separated by comma.")
	private Set<String> unwantedMethods = new HashSet<String>(
			CollectionUtils.asHashSet("pause", "keyboard", "input"));

	@Override
	protected Set<String> getUnwantedMethods() {
		// Returns the option field itself, so whatever names the option is configured with are the
		// ones searched for.
		return unwantedMethods;
	}

	@Override
	protected String getXPathSelectionString() {
		// //STATEMENT matches statement entities at any nesting depth, such as those inside
		// functions or loops.
		return "//STATEMENT";
	}
}
