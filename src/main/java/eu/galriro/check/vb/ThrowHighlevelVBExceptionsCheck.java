/*
 * Supplies the decision hooks of ThrowExceptionCheckBase for throws of generic VB exceptions. An
 * exception name counts as generic exactly when the C# entry of LanguageFeatureParser says so, and
 * no method is excluded from checking. getFindingMessage returns one fixed text whatever tokens it
 * is given.
 */
package eu.galriro.check.vb;

import eu.galriro.check.base.ThrowExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * CHECK see {@link #DESCRIPTION}
 */
@Check(name = "Throw of generic exception in VB", description = ThrowHighlevelVBExceptionsCheck.DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.VB, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ThrowHighlevelVBExceptionsCheck extends ThrowExceptionCheckBase {

	/**
	 * CHECK-DESCRIPTION
	 */
	protected static final String DESCRIPTION = "Generic exceptions should not be thrown by methods. Appropriate subclasses should be used instead. In VB, "
			+ "`Exception`, `ApplicationException`, or `SystemException count as such.";

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The matched tokens are ignored, so this message never names the thrown type.
		return "Throw of generic exception ";
	}

	@Override
	public boolean createFindingForException(String exceptionName) {
		return LanguageFeatureParser.CS.isGenericExceptionClass(exceptionName);
	}

	@Override
	public boolean skipMethod(ShallowEntity shallowEntity) {
		// Answering false for every entity means the base class is never told to skip a method.
		return false;
	}
}
