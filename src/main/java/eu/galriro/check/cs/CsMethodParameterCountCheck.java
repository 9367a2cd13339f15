/*
 * Sets the C# parts of the C-like parameter-count check. It provides a configurable maximum, 7 by
 * default, and a test that marks methods declared override or new as derived, which the base class
 * uses when counting.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.CLikeMethodParameterCountCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

@Check(name = CsMethodParameterCountCheck.CHECK_NAME, description = "Methods with many "
		+ "parameters indicate a low cohesion of the method body. In addition, methods with many parameters are less "
		+ "readable and harder to maintain or extend.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CS, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CsMethodParameterCountCheck extends CLikeMethodParameterCountCheckBase {
	/** Check name */
	public static final String CHECK_NAME = "Methods should not have too many parameters (C#)";

	/** Check option for the maximal number of allowed parameters */
	@CheckOption(name = CHECK_NAME + ": max. parameters", description = "Maximum parameter count")
	private int maxNumberOfAllowedParameters = 7;

	@Override
	protected int getMaximumAllowedParameterCount() {
		// Reads the option field, so a configured value replaces the default of 7 at run time.
		return maxNumberOfAllowedParameters;
	}

	@Override
	protected boolean isDerivedMethod(ShallowEntity methodEntity) {
		// Only the method's own start tokens are searched. An override or new keyword in the
		// signature counts, while a new expression in the body does not.
		return TokenStreamUtils.containsAny(methodEntity.ownStartTokens(), ETokenType.OVERRIDE, ETokenType.NEW);
	}
}
