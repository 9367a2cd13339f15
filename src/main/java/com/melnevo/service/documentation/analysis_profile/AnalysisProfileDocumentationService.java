/*
 * Serves a GET request that renders one analysis profile as a Markdown download. process gathers
 * its inputs from the query and stored configuration: the profile, an optional language, a
 * configuration template for the profile's languages and tools, check infos for those languages,
 * and per-tool include patterns. It hands them to AnalysisProfileDocumentationBuilder and lays the
 * resulting tree out with a Layouter over MarkdownLayout. Builder failures are wrapped into an
 * InternalServiceException that names the profile.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.DocumentationBuilderException;
import com.melnevo.service.documentation.layout.Layouter;
import com.melnevo.service.documentation.layout.MarkdownLayout;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

@ASolmeRioService(id = AnalysisProfileDocumentationService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns documentation of an analysis profile. The documentation is restricted "
		+ "to findings which are enabled in the profile and includes descriptions of the findings.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Analysis profile", description = "The method "
		+ "returns a document describing the specified analysis profile. ")
@ASolmeRioServiceParameterDocs({
		// The tool-named parameter documented here is the one buildToolsIncludeRegexes reads, once
		// for each tool of the profile.
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = AnalysisProfileDocumentationService.PARAMETER_PROFILE, description = "Name of "
						+ "the analysis profile for which the documentation should be generated", required = true),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = AnalysisProfileDocumentationService.PARAMETER_LANGUAGE, description = "Name of "
						+ "the language for which to include findings. The language should be specified as file extension, "
						+ "written lowercase. Examples: java, cs, abap, js.", required = false),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "<name of tool>", description = "Include "
				+ "pattern for the tool, specified by the parameter name. If set, only findings of the tool where the "
				+ "findings name matches the given regular expression are included in the documentation. This can be "
				+ "used to restrict the documentation to findings, which are enabled in the external tool.", required = false) })
public class AnalysisProfileDocumentationService extends SolmeRioServiceBase {

	/** The profile parameter. */
	protected static final String PARAMETER_PROFILE = "profile";

	/** The language parameter. */
	protected static final String PARAMETER_LANGUAGE = "language";

	/** The name of the servie. */
	public static final String SERVICE_NAME = "analysis-profile-documentation";

	/** Creates the Markdown documentation of the requested analysis profile. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any method other than GET is rejected here, before the profile index or the registries
		// are touched.
		query.checkMethod(EHttpMethod.GET);
		AnalysisProfile profile = getAnalysisProfile(query);
		ELanguage language = getLanguage(query);
		// The template is built from the profile's own languages and tools; the language parameter
		// takes no part in it.
		ConfigurationTemplate template = getTemplate(profile);
		// Check infos are likewise chosen by the profile's languages, not by the requested one.
		Map<String, CheckInfo> checkInfoMap = buildCheckInfoMap(profile);
		Map<EAnalysisTool, Pattern> toolsIncludes = buildToolsIncludeRegexes(profile, query);

		AnalysisProfileDocumentationBuilder docBuilder;
		try {
			docBuilder = new AnalysisProfileDocumentationBuilder(profile, language, template, checkInfoMap,
					toolsIncludes);
		} catch (DocumentationBuilderException e) {
			throw new InternalServiceException(
					"Error creating documentation for analysis profile '" + profile.getName() + "'.", e);
		}
		ProfileDocumentation analysisProfileDoc = docBuilder.getAnalysisProfileDoc();
		// A new Layouter is made per request; layout walks the whole tree into it and returns
		// layouter.getLayoutedText().
		Layouter layouter = new Layouter(new MarkdownLayout());
		String analysisProfileDocumentation = analysisProfileDoc.layout(layouter);
		// The text is offered as a download named after the profile with the md extension.
		return createTextResult(analysisProfileDocumentation,
				HttpResult.getFileDownloadHeader(profile.getName(), "md"));
	}

	/** Helper method to get the specified {@link AnalysisProfile}. */
	private AnalysisProfile getAnalysisProfile(HttpQuery query) throws StorageException, InternalServiceException {
		// A missing parameter and an unknown profile name both end in InternalServiceException
		// rather than a bad-request error.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		String profileName = query.getStringParameter(PARAMETER_PROFILE);
		if (profileName == null) {
			throw new InternalServiceException("No parameter 'profile' provided.");
		}
		AnalysisProfile profile = analysisProfileIndex.getValue(profileName);
		if (profile == null) {
			throw new InternalServiceException("Profile '" + profileName + "' not found.");
		}

		return profile;
	}

	/**
	 * Helper method to get the {@link ELanguage} of the parameter with
	 * PARAMETER_LANGUAGE. If the parameter is not set the return is null.
	 */
	private static ELanguage getLanguage(HttpQuery query) {
		// An absent parameter yields null, which the builder configuration reports through
		// hasLanguage as no language. A given value is read as a file extension such as java or
		// cs.
		String language = query.getStringParameter(PARAMETER_LANGUAGE);
		if (language == null) {
			return null;
		}
		return ELanguage.fromFileExtension(language);
	}

	/** Helper method to retrieve the specified {@link ConfigurationTemplate}. */
	private ConfigurationTemplate getTemplate(AnalysisProfile profile) throws BadRequestException {
		ConfigurationTemplate template;
		try {
			// A ProjectConfigurationException and a null template both become BadRequestException,
			// so process never continues without a template.
			template = ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(),
					profile.getTools(), getGlobalStorageSystem());
		} catch (ProjectConfigurationException e) {
			throw new BadRequestException("Unable to retrieve configuration template", e);
		}

		if (template == null) {
			throw new BadRequestException("Unable to retrieve configuration template, null returned.");
		}

		return template;
	}

	/** Helper method to create a map with name of finding as key and the value as {@link CheckInfo}s. */
	private static Map<String, CheckInfo> buildCheckInfoMap(AnalysisProfile profile) {
		// A check is kept when its supported languages share at least one language with the
		// profile's; Collections.disjoint is false exactly then. For example, a check for java and
		// cs is kept for a profile with java and dropped for one with only abap.
		List<CheckInfo> checkInfos = CheckRegistry.getInstance().getChecksInfos().stream()
				.filter(checkInfo -> !Collections.disjoint(checkInfo.getSupportedLanguages(), profile.getLanguages()))
				.collect(Collectors.toList());
		Map<String, CheckInfo> checkInfoMap = new HashMap<>();
		// Keys are check names; if two kept checks share a name, the one later in the registry
		// list replaces the earlier one.
		for (CheckInfo checkInfo : checkInfos) {
			checkInfoMap.put(checkInfo.getName(), checkInfo);
		}
		return checkInfoMap;
	}

	/**
	 * Helper method to collects the regex pattern from the parameter with the
	 * tool name and in the case the tools used in the profile. The result map
	 * contains the compiled regex pattern for each tool, which is mapped against
	 * the tool name.
	 */
	private static Map<EAnalysisTool, Pattern> buildToolsIncludeRegexes(AnalysisProfile profile, HttpQuery query) {
		Map<EAnalysisTool, Pattern> toolsIncludes = new HashMap<>();
		// Only tools the profile uses are looked up, each as a query parameter named by the tool's
		// toString value; parameters for other tools are ignored.
		for (EAnalysisTool tool : profile.getTools()) {
			String includeRegex = query.getStringParameter(tool.toString());
			// A tool without a parameter gets no map entry. A given value is compiled as is, so an
			// invalid expression throws PatternSyntaxException from Pattern.compile and the
			// request fails.
			if (includeRegex != null) {
				toolsIncludes.put(tool, Pattern.compile(includeRegex));
			}
		}
		return toolsIncludes;
	}
}
