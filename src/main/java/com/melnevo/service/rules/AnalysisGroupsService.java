/*
 * Lists the names of all analysis groups that a configuration template built for one language
 * provides. Only GET is accepted. The language comes from the query through the shared base class,
 * and the template is built by the base class for that single language with no analysis tools.
 * Each group descriptor is reduced to its name, and the resulting list is serialized back to the
 * caller.
 */
package com.melnevo.service.rules;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the analysis groups for a given language in the current Melnevo version.
 */
@ASolmeRioService(id = "language-analysis-groups", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for returning analysis groups for a language available in the current Melnevo version")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A list of String", description = "All analysis groups for the language available in the current Melnevo version")
public class AnalysisGroupsService extends RulesServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		query.checkMethod(EHttpMethod.GET);

		// A missing or unrecognized language name raises a BadRequestException here, before any
		// template is built.
		ELanguage language = extractLanguageFromQuery(query);
		// Mapping a list stream and collecting to a list keeps the template's group order, so
		// names appear in the order getAnalysisGroups returns them.
		List<String> analysisGroups = createTemplate(language).getAnalysisGroups().stream()
				.map(AnalysisGroupDescriptor::getName)
				.collect(Collectors.toList());
		// The response is a plain list of strings, with no descriptions or group details.
		return serializeObjectToHttp(analysisGroups, query);
	}

}
