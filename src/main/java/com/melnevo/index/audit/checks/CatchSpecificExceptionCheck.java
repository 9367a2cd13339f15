/*
 * Decides whether a caught exception class is reported as a specific, non-generic exception in
 * Java, C# and Objective-C. The base class passes in the caught class name as an Optional.
 * createFindingForException checks it against the language's LanguageFeatureParser, and
 * getFindingMessage puts the name into the finding text.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.clike.CatchExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Optional;

/** Reveals specific exceptions which are caught for audit purposes. */
@Check(name = "Catch of specific exception", description = CatchSpecificExceptionCheck.FINDING_DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CatchSpecificExceptionCheck extends CatchExceptionCheckBase {

	/** {@value} */
	protected static final String FINDING_DESCRIPTION = "Reveals all specific exceptions which are catched for audit purposes. ";

	/** {@inheritDoc} */
	@Override
	protected boolean createFindingForException(Optional<String> className) throws CheckException {

		// An empty name returns false, so true is returned only for present names.
		// getFindingMessage calls get() and would throw on an empty Optional.
		if (!className.isPresent()) {
			return false;
		}
		// Each listed language has its own parser for what counts as generic. Any other language
		// reaches the default case and raises a CheckException.
		switch (context.getLanguage()) {
		case JAVA:
			return !LanguageFeatureParser.JAVA.isGenericExceptionClass(className.get());
		case CS:
			return !LanguageFeatureParser.CS.isGenericExceptionClass(className.get());
		case OBJECTIVE_C:
			return !LanguageFeatureParser.OBJECTIVE_C.isGenericExceptionClass(className.get());
		default:
			throw new CheckException("Unsupported Language in CatchHighLevelEXceptionCheck: " + context.getLanguage());
		}

	}

	@Override
	protected String getFindingMessage(Optional<String> className) {
		return "Catch clause catches specific exception `" + className.get() + "`";
	}

}
