package com.melnevo.service.documentation.analysis_profile;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Defines the configuration needed by the builder. */
public class AnalysisProfileDocumentationBuilderConfiguration {

	/** The used {@link ConfigurationTemplate}. */
	private final ConfigurationTemplate template;

	/** The {@link Map} with tool to matching regex pattern. */
	private final Map<EAnalysisTool, Pattern> toolsIncludes;

	/** The {@link Map} with finding name to {@link CheckInfo}. */
	private final Map<String, CheckInfo> checkInfoMap;

	/** The {@link ELanguage}. */
	private final ELanguage language;

	/** Constructor. */
	public AnalysisProfileDocumentationBuilderConfiguration(ConfigurationTemplate template,
			Map<EAnalysisTool, Pattern> toolsIncludes, Map<String, CheckInfo> checkInfoMap, ELanguage language) {
		// All values are stored as given, without copying or null checks.
		this.template = template;
		this.toolsIncludes = toolsIncludes;
		this.checkInfoMap = checkInfoMap;
		this.language = language;
	}

	/** Returns the used {@link ConfigurationTemplate}. */
	public ConfigurationTemplate getTemplate() {
		return template;
	}

	/** Returns the {@link Map} with tool to matching regex pattern. */
	public Map<EAnalysisTool, Pattern> getToolsIncludes() {
		return toolsIncludes;
	}

	/** Returns the {@link Map} with finding name to {@link CheckInfo}. */
	public Map<String, CheckInfo> getCheckInfoMap() {
		return checkInfoMap;
	}

	/** Returns the {@link ELanguage}. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Indicates whether a {@link ELanguage} is defined or not . */
	public boolean hasLanguage() {
		// A null language means no language filter was requested.
		return language != null;
	}

}
