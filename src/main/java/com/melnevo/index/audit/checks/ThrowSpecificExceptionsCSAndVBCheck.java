/*
 * Reports thrown exceptions in C# and VB code unless the thrown class counts as generic. These
 * overrides fix the message text, exclude no method and decide per class name.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.base.ThrowExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/** Reveals any thrown exception for audit purposes except of generic ones. */
@Check(name = "Throw of specific exception in CS and VB", description = ThrowSpecificExceptionsCSAndVBCheck.FINDING_DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.CS, ELanguage.VB }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ThrowSpecificExceptionsCSAndVBCheck extends ThrowExceptionCheckBase {

	/** {@value} */
	protected static final String FINDING_DESCRIPTION = "Reveals any thrown exception for audit purposes except of generic ones -- these are already revealed by another check.";

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {

		// Every finding gets the same text; the tokens passed in are ignored.
		return "Throw of specific exception ";
	}

	/** {@inheritDoc} */
	@Override
	public boolean skipMethod(ShallowEntity entity) {

		// Returning false excludes no method, unlike the Java variant, which skips methods with
		// filtered annotations.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean createFindingForException(String className) {
		// C# and VB names are both tested with the CS parser. A name it deems generic returns
		// false, so no finding is created.
		return !LanguageFeatureParser.CS.isGenericExceptionClass(className);
	}

}
