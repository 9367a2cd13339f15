/*
 * Hands the base class the names of static methods whose calls are reported in Java code; matching
 * calls and creating findings happen in the base class, and this class only holds the list. The
 * list is the "Java Unwanted Methods" check option, which by default holds the exit, garbage
 * collection and console print calls of System.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Check implementation that reports calls of unwanted methods */
@Check(name = "Java unwanted method calls", description = "Certain methods like console or debugging methods should be avoided in code "
		+ "because they could introduce unwanted side effects or reduce performance.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaUnwantedMethodCallsCheck extends UnwantedMethodCallsCheckBase {

	/** The names of unwanted methods. */
	@CheckOption(name = "Java Unwanted Methods", description = "Names of static methods that should not be called.")
	private Set<String> unwantedMethods = new HashSet<>(
			CollectionUtils.asHashSet("System.exit", "System.gc", "System.out.println", "System.err.println"));

	/** {@inheritDoc} */
	@Override
	protected Set<String> getUnwantedMethods() {
		// Returns the field itself rather than a copy, so the base class sees whatever set the
		// option holds at the time of the call.
		return unwantedMethods;
	}

}
