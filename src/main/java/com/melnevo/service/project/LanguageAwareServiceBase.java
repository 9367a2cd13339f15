/*
 * Gives subclasses one helper that reads the "languages" query parameter into a set of ELanguage
 * values. It delegates to the inherited parseEnumList, passing the parameter name, the label
 * "language" and false.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Parses commonly used language lists. */
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LanguageAwareServiceBase.LANGUAGE_PARAMETER, required = true, description = "Contains the (non-empty) list of programming languages (ELanguage) separated by comma.")
public abstract class LanguageAwareServiceBase extends SolmeRioServiceBase {

	/** {@value} */
	public static final String LANGUAGE_PARAMETER = "languages";

	/** Returns a set of languages from a query. */
	protected static Set<ELanguage> parseLanguages(HttpQuery query) throws BadRequestException {
		// The class-level parameter documentation declares this parameter required and its values
		// separated by commas.
		return parseEnumList(ELanguage.class, LANGUAGE_PARAMETER, "language", false, query);
	}

}
