/*
 * Configures jQAssistant findings under the "Architecture Guidelines" category, using bundled
 * check mappings and descriptions, and exposes one global option naming the project file to which
 * file-less findings are attached. When the project is configured, a non-empty option value is
 * stored in the meta index under a fixed key, and then the base configuration runs. Quality
 * indicators and the option are added to the template only when jQAssistant is among the selected
 * tools.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Jqassistant finding descriptor aggregation.
 * </p>
 */
public class JQAssistantConfiguration extends ToolConfigurationBase {

	private static final String MAPPINGS_FILE = "jqassistant/check-mappings.tsv";
	private static final String DESCRIPTIONS_PATH = "jqassistant/descriptions";

	/**
	 * The meta index key for the jqassistant project findings file.
	 */
	public static final String PROJECT_FINDINGS_FILE_UNIFORM_PATH_META_INDEX_KEY = "jqassistant-project-findings-file";

	/**
	 * Name of the configuration option to set the file path to attach jQA findings containing no findings for the
	 * specific file.
	 */
	private static final String PROJECT_FINDINGS_FILE_UNIFORM_PATH_OPTION_NAME = "jQAssistant Project Findings File";

	/**
	 * Null or empty means no meta index entry is written, as configureProject shows.
	 */
	@ConfigExposed(name = PROJECT_FINDINGS_FILE_UNIFORM_PATH_OPTION_NAME, description = "Path of the file in the "
			+ "Melnevo project to attach jQAssistant project findings to. These are jQAssistant findings that "
			+ "are not associated with a specific file.", visibility = EConfigVisibility.DEFAULT)
	public String globalFindingsFile;

	/** Constructor. */
	public JQAssistantConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.JQASSISTANT, "Architecture Guidelines", DESCRIPTIONS_PATH, MAPPINGS_FILE, "");
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Empty values are never written to the meta index, and the entry is added before the base
		// class configures the project.
		if (!StringUtils.isEmpty(globalFindingsFile)) {
			proxy.addMetaIndexStringValue(PROJECT_FINDINGS_FILE_UNIFORM_PATH_META_INDEX_KEY, globalFindingsFile);
		}
		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// If jQAssistant is not selected, neither its quality indicators nor the global option
		// appear in the template.
		if (!tools.contains(EAnalysisTool.JQASSISTANT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);

		// The option is looked up by the field's name as a string, so renaming globalFindingsFile
		// also requires changing this literal.
		template.registerGlobalOption(getOptionForField("globalFindingsFile"));

	}
}
