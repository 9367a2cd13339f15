package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.Map;

/**
 * This check warns about suspicious Javascript methods that should be replaced with its matching Google Closure
 * methods.
 */
@Check(name = "Google Closure Method Check", description = "For optimal cross-browser compatibility, certain "
		+ "JavaScript method calls should be replaced with their matching Google Closure methods. "
		+ "E.g., consistent usage of "
		+ "goog.array.forEach() method from Google Closure library instead of "
		+ "JavaScript forEach() method helps avoid "
		+ "bugs with NodeList type since goog.array.forEach() can be called both on NodeList and "
		+ "Array types (i.e., both implementations of IArrayLike<Element> interface returned from "
		+ "many Google Closure method calls) in all browsers."
		+ "Please note that this check uses a heuristic which might lead to false positives.", groupName = "Cross-Browser Compatibility", defaultEnablement = EFindingEnablement.OFF, languages = {
				ELanguage.JAVASCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class UseClosureMethodInsteadCheck extends JavascriptMethodCompatibilityCheckBase {

	/**
	 * Map of Google Closure methods available for matching suspicious JavaScript methods.
	 */
	private final Map<String, String> closureReplacements = new HashMap<String, String>();

	// Registers every method the check reports on. Each add call records the Closure replacement
	// before passing the name and its argument-count intervals to the base class.
	@Override
	protected void buildMethodMap() {

		// StringUtils-like Closure methods
		addSuspiciousStringMethod("contains", 1, 2);
		addSuspiciousStringMethod("endsWith", 1, 2);
		addSuspiciousStringMethod("startsWith", 1, 2);
		addSuspiciousStringMethod("trim", NO_ARGS);

		// Closure Array-like methods
		addSuspiciousArrayMethod("filter", 1, 2);
		addSuspiciousArrayMethod("find", 1, 2);
		addSuspiciousArrayMethod("findIndex", 1, 2);
		addSuspiciousArrayMethod("forEach", 1, 2);
		// Unlike the other array methods, indexOf is registered with only the count 2.
		addSuspiciousArrayMethod("indexOf", 2);
		addSuspiciousArrayMethod("map", 1, 2);
		addSuspiciousArrayMethod("reduce", 1, 2);
		addSuspiciousArrayMethod("some", 1, 2);
	}

	/**
	 * Adds a suspicious method belonging to Closure goog.string module to the suspicious methods map along with its
	 * allowed argument-count intervals.
	 */
	private void addSuspiciousStringMethod(String methodName, Integer... argsCountInterval) {
		// The Closure name is built from the method name, so every string entry maps to the same
		// name under goog.string.
		addSuspiciousMethod(methodName, "goog.string." + methodName, argsCountInterval);
	}

	/**
	 * Adds a suspicious method belonging to Closure goog.array module to the suspicious methods map along with its
	 * allowed argument-count intervals.
	 */
	private void addSuspiciousArrayMethod(String methodName, Integer... argsCountInterval) {
		addSuspiciousMethod(methodName, "goog.array." + methodName, argsCountInterval);
	}

	// Records the replacement before registering. getFindingMessage needs that entry, and
	// registering the same method name twice keeps only the later Closure name.
	protected void addSuspiciousMethod(String methodName, String closureMethod, Integer... argsCountInterval) {
		closureReplacements.put(methodName, closureMethod); // record the Closure replacement
		super.addSuspiciousMethod(methodName, argsCountInterval);
	}

	@Override
	protected String getFindingMessage(String methodName) {
		// The lookup returns null for a method that went through the base class without passing
		// through this override, so the message would then read "null()".
		return "`" + methodName + "()` should be replaced with `" + closureReplacements.get(methodName) + "()`";
	}

}
