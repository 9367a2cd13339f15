/*
 * Supplies the C# hooks that `ThrowExceptionCheckBase` works with: a fixed finding message, no
 * exempt methods, and a test that counts a thrown class as generic exactly when
 * `LanguageFeatureParser.CS` says so.
 */
package eu.galriro.check.cs;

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
 * Check for the "Use specific exceptions" check in C#. Finds all places where
 * generic exceptions are thrown.
 * 
 */
@Check(name = "Throw of generic exception in CS", description = ThrowHighlevelExceptionsCSCheck.DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.CS, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ThrowHighlevelExceptionsCSCheck extends ThrowExceptionCheckBase {

	/**
	 * Short description of this check.
	 */
	protected static final String DESCRIPTION = "Generic exceptions should not be thrown by methods. "
			+ "Appropriate subclasses should be used instead. "
			+ "In C#, `Exception`, `ApplicationException`, or `SystemException count as generic exceptions.";

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The message is the same for every finding and does not use the tokens it is given; note
		// the trailing space.
		return "Throw of generic exception ";
	}

	/** {@inheritDoc} */
	@Override
	public boolean skipMethod(ShallowEntity entity) {
		// Returning false for every entity means no method is exempt from the check.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean createFindingForException(String className) {
		// Which class names count as generic is decided entirely by `LanguageFeatureParser.CS`, so
		// that list is changed there and not here.
		return LanguageFeatureParser.CS.isGenericExceptionClass(className);
	}
}
