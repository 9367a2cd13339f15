/*
 * Flags JavaScript that Internet Explorer does not support. Method calls registered in
 * buildMethodMap are handled by JavascriptMethodCompatibilityCheckBase. `new` calls of
 * constructors named in INCOMPATIBLE_CONSTRUCTORS are searched here, after the base processing.
 * The IE8 option adds further methods when buildMethodMap runs, so its value must be set before
 * that call.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;

@Check(name = "Internet Explorer compatibility check", description = "Some method calls on global objects are not be supported by all browsers. Please refer to online resources like the [Mozilla Developer Network]((https://developer.mozilla.org/en-US/docs/Web/JavaScript/Reference)) for details.", groupName = "Cross-Browser Compatibility", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.JAVASCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class InternetExplorerCompatCheck extends JavascriptMethodCompatibilityCheckBase {

	// Constructor names whose `new Name(` calls are reported; filled once by the static block
	// below and only read afterwards.
	private static final HashSet<String> INCOMPATIBLE_CONSTRUCTORS = new HashSet<>();

	/** Whether methods missing in Internet Explorer 8 are reported as well. */
	@CheckOption(name = "Check method compatibility for IE8", description = "Checks if method calls of global objects are available on Internet Explorer 8.")
	private boolean checkIE8Compatibiltiy;

	static {
		INCOMPATIBLE_CONSTRUCTORS.add("Event");
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Keeps the base method-call check; the constructor search below only adds findings to it.
		super.processEntity(entity);

		// With the single entry, each statement is searched once for `new Event(`.
		for (String constructor : INCOMPATIBLE_CONSTRUCTORS) {
			// Only the own tokens are searched, as nested statements are processed themselves.
			// Matches the exact four-token text sequence "new", constructor name, "(" starting at
			// the NEW token; any other spacing of tokens or a different name is not matched.
			for (int tokenIndex : (List<Integer>) (List) TokenStreamTextUtils.findAllSequences(entity.ownStartTokens(),
					0, ETokenType.NEW, "new", constructor, "(")) {
				// tokenIndex is relative to ownStartTokens, the same list that was searched, so
				// the finding is placed on the NEW token.
				createFinding("Constructor for `" + constructor + "` will crash in Internet Explorer",
						entity.ownStartTokens().get(tokenIndex));
			}
		}
	}

	@Override
	protected void buildMethodMap() {
		addSuspiciousMethod("startsWith", 1, 2);
		addSuspiciousMethod("endsWith", 1, 2);
		addSuspiciousMethod("includes", 1, 2);
		addSuspiciousMethod("isFinite", 1);
		addSuspiciousMethod("isNaN", 1);
		addSuspiciousMethod("isInteger", 1);
		addSuspiciousMethod("isSafeInteger", 1);
		addSuspiciousMethod("copyWithin", 2, 3);
		addSuspiciousMethod("find", 1, 2);
		addSuspiciousMethod("findIndex", 1, 2);

		// The option is read while the map is built, so its value at that moment decides whether
		// the IE8 methods are registered.
		if (checkIE8Compatibiltiy) {
			addIE8Methods();
		}
	}

	@Override
	protected String getFindingMessage(String methodName) {
		// The same wording is used for every registered method, the IE8 ones included.
		return "`" + methodName + "()` is not available on Internet Explorer";
	}

	private void addIE8Methods() {
		addSuspiciousMethod("trim", NO_ARGS);
		addSuspiciousMethod("toISOString", NO_ARGS);
		addSuspiciousMethod("every", 1, 2);
		addSuspiciousMethod("isArray", 1);
		addSuspiciousMethod("reduce", 1, 2);
		addSuspiciousMethod("reduceRight", 1, 2);
		addSuspiciousMethod("some", 1, 2);
		addSuspiciousMethod("forEach", 1, 2);
		addSuspiciousMethod("map", 1, 2);
		addSuspiciousMethod("filter", 1, 2);
	}
}
