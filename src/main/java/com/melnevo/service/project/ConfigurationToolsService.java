/*
 * Answers which analysis tools can be selected for the languages in the query. Every EAnalysisTool
 * constant that supports at least one of the parsed languages goes into an EnumSet, MELNEVO is
 * then removed, and the set is serialized.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service that determines the list of available tools for a given language */
@ASolmeRioService(id = "config-tools", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the possible tools to select for given languages.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<EAnalysisTool>", description = "Returns the available tools based on the languages provided.")
public class ConfigurationToolsService extends LanguageAwareServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		Set<ELanguage> languages = parseLanguages(query);
		// An EnumSet holds each tool at most once and iterates in declaration order, which fixes
		// the order of the serialized list.
		Set<EAnalysisTool> toolSet = EnumSet.noneOf(EAnalysisTool.class);
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			// Each tool is checked once against all parsed languages together, and one matching
			// language is enough.
			if (tool.supportsOneOf(languages)) {
				toolSet.add(tool);
			}
		}

		// Removal happens after filtering, so MELNEVO is never offered even when it supports the
		// languages. If it was not added, the call changes nothing.
		toolSet.remove(EAnalysisTool.MELNEVO);
		return serializeObjectToHttp(toolSet, query);
	}

}
