package com.melnevo.service.rules;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class for {@link RulesService} and {@link AnalysisGroupsService} which contains shared methods and parameter
 * declarations
 */
@ASolmeRioServiceParameterDoc(name = RulesServiceBase.LANGUAGE_PARAMETER, methods = {
		EHttpMethod.GET }, description = "The language for which the results are returned")
abstract class RulesServiceBase extends SolmeRioServiceBase {

	/** parameter name for language. */
	static final String LANGUAGE_PARAMETER = "language";

	/**
	 * Extracts the {@link ELanguage} from an {@link HttpQuery}
	 *
	 * @throws BadRequestException if the query {@link #LANGUAGE_PARAMETER parameter} is missing or cannot be resolved to
	 *                             a {@link ELanguage}.
	 */
	protected static ELanguage extractLanguageFromQuery(HttpQuery query) throws BadRequestException {
		// The parameter must match an ELanguage constant name exactly, including case, because
		// valueOf does no normalization.
		try {
			return ELanguage.valueOf(query.getStringParameter(LANGUAGE_PARAMETER));
		} catch (IllegalArgumentException | NullPointerException e) {
			// An unknown or missing name becomes a BadRequestException rather than an internal error, with
			// the original exception kept as cause.
			throw new BadRequestException(
					"Currently this language is not supported: " + query.getStringParameter(LANGUAGE_PARAMETER), e);
		}
	}

	protected ConfigurationTemplate createTemplate(ELanguage language) throws InternalServiceException {
		try {
			// The template is built for exactly one language and with no external analysis tools,
			// so only rules from the built-in analyses appear.
			Set<ELanguage> languages = Collections.singleton(language);
			return ConfigRegistry.getInstance().createConfigurationTemplate(languages, EnumSet.noneOf(EAnalysisTool.class),
					getGlobalStorageSystem());
		} catch (ProjectConfigurationException e) {
			// A failure to build the template is a server-side problem, so it is reported as an
			// internal error rather than a bad request.
			throw new InternalServiceException(e);
		}
	}

}
