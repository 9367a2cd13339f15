/*
 * Supplies the names `equals` and `hashCode` to a shared base class that checks classes declaring
 * only one of the pair. These two getters are the only input specific to Java and Xtend.
 */
package eu.galriro.check.java;

import eu.galriro.check.clike.HashCodeAndEqualsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Check for classes that have <code>equals</code> but not <code>hashCode</code>
 * or vice versa.
 */
@Check(name = "hashCode() and equals()", description = "A class implementing one of `equals()` or `hashCode()` should also implement the other.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.JAVA, ELanguage.XTEND }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class HashCodeAndEqualsCheck extends HashCodeAndEqualsCheckBase {

	@Override
	protected String getEqualsName() {
		// These are the identifiers the base looks for. Xtend uses the same method names, so one
		// subclass serves both languages.
		return "equals";
	}

	@Override
	protected String getHashCodeName() {
		return "hashCode";
	}

}
