/*
 * Decides which catch clauses to report as generic exception catches, by overriding the two hooks
 * of CatchExceptionCheckBase that receive the caught class name as an Optional. An empty Optional
 * stands for a clause without a named class and is reported in every language. A named class is
 * judged by the LanguageFeatureParser of the current language.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Optional;

/**
 * {@link Check} implementation detecting catch of a high level exception
 */
@Check(name = "Catch of generic exception", description = CatchHighLevelExceptionCheck.DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.RED, languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CatchHighLevelExceptionCheck extends CatchExceptionCheckBase {

	/** Description for this check */
	protected static final String DESCRIPTION = "Generic exceptions should not be handled by a catch block. "
			+ "For example, in Java, the exceptions `Throwable`, `Error`, "
			+ "`RuntimeException`, and `Exception` of the `java.lang` package count as generic. "
			+ "In CS, `Exception`, `ApplicationException`, or `SystemException` count as such.";

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(Optional<String> className) {
		// A present name is quoted in the message; the empty case gets the fixed anonymous
		// wording.
		if (className.isPresent()) {
			return "Catch clause catches generic exception `" + className.get() + "`";
		}
		return "Catch clause catches anonymous exception";
	}

	/** {@inheritDoc} */
	@Override
	protected boolean createFindingForException(Optional<String> className) throws CheckException {
		if (!className.isPresent()) {
			// anonymous or no exception class is always caught
			return true;
		}

		// Only the three languages in the annotation are mapped; any other language ends the check
		// with a CheckException instead of returning false.
		switch (context.getLanguage()) {
		case JAVA:
			return LanguageFeatureParser.JAVA.isGenericExceptionClass(className.get());
		case CS:
			return LanguageFeatureParser.CS.isGenericExceptionClass(className.get());
		case OBJECTIVE_C:
			return LanguageFeatureParser.OBJECTIVE_C.isGenericExceptionClass(className.get());
		default:
			throw new CheckException("Unsupported Language in CatchHighLevelEXceptionCheck: " + context.getLanguage());
		}
	}

}
