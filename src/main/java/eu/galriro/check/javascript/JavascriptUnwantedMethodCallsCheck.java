package eu.galriro.check.javascript;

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
 * Report calls of unwanted methods.
 */
@Check(name = "Javascript unwanted method calls", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, description = "Certain methods like console or debugging methods should be avoided in code because they could introduce unwanted side effects or reduce performance.", languages = {
		ELanguage.JAVASCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavascriptUnwantedMethodCallsCheck extends UnwantedMethodCallsCheckBase {

	/**
	 * A list of method names that should not be called. The list is by default
	 * filled with {@code alert} and {@code console.log}.
	 */
	@CheckOption(name = "Javascript Unwanted Methods", description = "Names of methods that should not be called.")
	private Set<String> unwantedMethods = new HashSet<>(CollectionUtils.asHashSet("alert", "console.log"));

	// Returns the configured set as it is, so an empty option set produces no findings.
	@Override
	protected Set<String> getUnwantedMethods() {
		return unwantedMethods;
	}
}
