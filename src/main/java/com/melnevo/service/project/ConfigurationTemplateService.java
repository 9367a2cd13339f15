/*
 * Builds a configuration template for the languages and analysis tools named in a GET query,
 * optionally prefilled from a stored analysis profile. process parses the languages through the
 * language-aware base class and the comma-separated tools parameter. It then asks the
 * ConfigRegistry singleton to create the template against the global storage system. When a
 * profile name is given, getAnalysisProfile loads that profile from the analysis profile index,
 * and its settings are copied into the template's defaults. Configuration and storage failures
 * surface as internal service errors.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Service that creates a configuration templates of a given language */
@ASolmeRioService(id = "config-template", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the configuration template for a given language.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ConfigurationTemplate", description = "Returns the template.")
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ConfigurationTemplateService.TOOLS_PARAMETER, required = false,
                description = "Contains the (non-empty) list of analysis tools (EAnalysisTool) separated by comma."),
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ConfigurationTemplateService.PROFILE_PARAMETER, required = false,
                description = "Optional name of a profile to edit. All default values in the returned template are obtained from the settings in the given profile") })
public class ConfigurationTemplateService extends LanguageAwareServiceBase {

	/** Name of tools parameter */
	public static final String TOOLS_PARAMETER = "tools";

	/** Name of profile parameter */
	public static final String PROFILE_PARAMETER = "profile";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		Set<ELanguage> languages = parseLanguages(query);
		// The tools come from the comma-separated tools parameter and are parsed into
		// EAnalysisTool constants.
		Set<EAnalysisTool> tools = parseEnumList(EAnalysisTool.class, TOOLS_PARAMETER, "tool", true, query);
		try {
			SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
			// The template is created from languages and tools first, so a profile can only adjust
			// defaults of fields this step produced.
			ConfigurationTemplate result = ConfigRegistry.getInstance()
					.createConfigurationTemplate(languages, tools, globalStorageSystem);

			// A missing or empty profile parameter keeps the registry's defaults as they are.
			String analysisProfileName = query.getStringParameter(PROFILE_PARAMETER);
			if (!StringUtils.isEmpty(analysisProfileName)) {
				AnalysisProfile profile = getAnalysisProfile(analysisProfileName);
				// The same global storage system that built the template is used to apply the
				// profile's defaults.
				AnalysisProfileUtils.initDefaultsFromProfile(result, profile, globalStorageSystem);
			}

			return serializeObjectToHttp(result, query);
		} catch (ProjectConfigurationException | StorageException e) {
			// Both checked failures are wrapped, so the caller sees an internal error rather than
			// the configuration or storage exception itself.
			throw new InternalServiceException(e);
		}
	}

	/** Get analysis profile */
	private AnalysisProfile getAnalysisProfile(String analysisProfileName)
			throws StorageException, InternalServiceException {
		// Profiles live in the global analysis profile index and are looked up by name.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		// An unknown profile name fails the whole request with an error naming the profile,
		// instead of returning an unfilled template. This exception is not caught by the catch in
		// process.
		if (analysisProfile == null) {
			throw new InternalServiceException("No such analysis profile: " + analysisProfileName);
		}
		return analysisProfile;
	}

}
