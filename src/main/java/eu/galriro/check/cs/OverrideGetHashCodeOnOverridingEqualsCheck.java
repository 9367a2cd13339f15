/*
 * Adapts the shared hash-code and equals pairing check to C#. It supplies the method names Equals
 * and GetHashCode, and a selector template that the base class fills in with each name.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.HashCodeAndEqualsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Check for correct declaration of GetHashCode if Equals(Object) is overridden.
 * 
 */
@Check(name = "Override GetHashCode on overriding Equals", description = "A public type "
		+ "overrides `Object.Equals` but does not override `Object.GetHashCode` or vice versa.", groupName = "Correctness", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CS, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class OverrideGetHashCodeOnOverridingEqualsCheck extends HashCodeAndEqualsCheckBase {

	@Override
	protected String getEqualsName() {
		return "Equals";
	}

	@Override
	protected String getHashCodeName() {
		return "GetHashCode";
	}

	/**
	 * C# uses the override as modifier.
	 */
	@Override
	protected String getMethodSelector(String name) {
		// For "Equals" this yields METHOD[subtype('method') and name-matches('Equals') and
		// modifiers('override')], so only methods declared override count. An Equals without
		// override is ignored.
		return "METHOD" + "[subtype('method') and name-matches('" + name + "')" + " and modifiers('override')]";
	}

}
