/*
 * Flags catch clauses whose caught class is not a generic exception class for the language being
 * analysed; the check is off by default. The base class calls createFindingForException for each
 * caught class name and its shallow entity, and calls getFindingMessage to word the finding. The
 * language comes from the shared check context.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.clike.CatchExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.ObjectiveCLanguageFeatureParser;

import java.util.Optional;

/**
 * finds catch blocks for specific exceptions
 */
@Check(name = "Catch of specific exception", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C,
		ELanguage.OBJECTIVE_CPP }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CatchSpecificExceptionCheck extends CatchExceptionCheckBase {

	/**
	 * Returns true if the caught exception class is not listed in the respective
	 * generic exception array
	 */
	@Override
	protected boolean createFindingForException(Optional<String> className, ShallowEntity entity) throws CheckException {
		// An empty class name yields no finding, so the get calls below never see an empty
		// Optional.
		if (className.isEmpty()) {
			return false;
		}

		// Objective-C and Objective-C++ share one static parser, and any other language raises
		// CheckException.
		switch (context.getLanguage()) {
		case JAVA:
			return !LanguageFeatureParser.JAVA.isGenericExceptionClass(className.get());
		case CS:
			return !LanguageFeatureParser.CS.isGenericExceptionClass(className.get());
		case OBJECTIVE_C:
		case OBJECTIVE_CPP:
			return !ObjectiveCLanguageFeatureParser.isGenericExceptionClass(className.get());
		default:
			throw new CheckException(
					"Unsupported Language in CatchHighLevelExceptionCheck: " + context.getLanguage());
		}
	}

	// get would throw on an empty name, but createFindingForException never returns true for one.
	@Override
	protected String getFindingMessage(Optional<String> className) {
		return "Catch clause catches specific exception `" + className.get() + "`";
	}

}
