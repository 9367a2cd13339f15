package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.ToolConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.resources.Resource;

/**
 * See <a href="https://jqassistant.org/">https://jqassistant.org/</a>
 */
public class JQAssistantConfiguration extends ToolConfigurationBase {

	/** Path to the check mappings for the findings provided by JQAssistant. */
	private static final String MAPPINGS_FILE = "jqassistant/check-mappings.tsv";

	/** Path to the check options for the findings provided by JQAssistant. */
	private static final String OPTIONS_FILE = "jqassistant/check-options.tsv";

	/** Path to the markdown descriptions for the findings provided by JQAssistant. */
	private static final String DESCRIPTIONS_PATH = "jqassistant";

	/**
	 * Display name of the exposed option below; it is also the name the field's option is
	 * registered under as a global option.
	 */
	private static final String PROJECT_FINDINGS_FILE_UNIFORM_PATH_OPTION_NAME = "jQAssistant Project Findings Files";

	/**
	 * Paths are matched per repository and the first matching file wins, so the order of entries
	 * matters when several repositories contain candidates.
	 */
	@ConfigExposed(
			name = PROJECT_FINDINGS_FILE_UNIFORM_PATH_OPTION_NAME,
			description = "Comma-separated list of paths of the files in the Melnevo project to attach jQAssistant " +
					"project findings to. These are jQAssistant findings that are not associated with a specific file. " +
					"If multiple paths are given, the first matching file on a per-repository basis will be used.",
			visibility = ConfigExposed.EConfigVisibility.DEFAULT
	)
	public List<String> globalFindingsFiles = new ArrayList<>();

	/** Creates a new, code scope aware instance. */
	public JQAssistantConfiguration() {
		// The second argument names the analysis group under which this tool's findings are shown.
		super(EAnalysisTool.JQASSISTANT, "Architecture Guidelines");
		// Options are kept per code scope, which lets the four boolean toggles below differ
		// between scopes.
		declareCodeScopeAware();
	}

	/**
	 * Collects the per-scope warning and failure toggles into one meta index entry used when
	 * generating the findings upload, then runs the base configuration.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Each of these maps holds one value per code scope of the project; scopes absent from the
		// proxy remain unset.
		CodeScopeAware<Boolean> warningsEnabledForConstraints = CodeScopeAware.empty();
		CodeScopeAware<Boolean> warningsEnabledForConcepts = CodeScopeAware.empty();
		CodeScopeAware<Boolean> failuresEnabledForConstraints = CodeScopeAware.empty();
		CodeScopeAware<Boolean> failuresEnabledForConcepts = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : proxy.getCodeScopeNames()) {
			// The option names must match the option names in the options file exactly, because
			// lookup goes by name and the result is cast to Boolean.
			warningsEnabledForConstraints.setValue(codeScopeName, getBooleanValueOfOption("Enable warnings from constraints", codeScopeName));
			warningsEnabledForConcepts.setValue(codeScopeName, getBooleanValueOfOption("Enable warnings from concepts", codeScopeName));
			failuresEnabledForConstraints.setValue(codeScopeName, getBooleanValueOfOption("Enable failures from constraints", codeScopeName));
			failuresEnabledForConcepts.setValue(codeScopeName, getBooleanValueOfOption("Enable failures from concepts", codeScopeName));
		}
		// The record is stored whole as a meta index entry, which is why it implements
		// Serializable.
		proxy.addMetaIndexEntry(new JQAssistantOptions(
				globalFindingsFiles,
				warningsEnabledForConstraints,
				warningsEnabledForConcepts,
				failuresEnabledForConstraints,
				failuresEnabledForConcepts
		));
		// Base configuration runs only after the meta entry has been added.
		super.configureProject(proxy);
	}

	/**
	 * Does nothing unless jQAssistant is among the selected tools, so no finding types are created
	 * for projects that do not use it.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		if (!tools.contains(EAnalysisTool.JQASSISTANT)) {
			return;
		}

		// Finding types are created only for the template's code scope, while options are exposed
		// for the default scope below.
		CodeScopeName codeScope = template.getCodeScope();
		// Create all finding types
		createFindingTypes(codeScope);
		// Finding types must exist before the base registration so that their groups receive
		// quality indicators.
		super.registerQualityIndicators(template, languages, tools);
		// This makes the adaptive profile aware of this tool, so even if
		// no findings are emitted, the tool is still analyzed when required by
		// an adaptive profile.
		template.registerConfiguration(this);
		// Options are exposed for the default scope before the global option is looked up, since
		// that lookup relies on the exposed field.
		autoExpose(CodeScopeAware.DEFAULT_CODE_SCOPE);
		// Registers the findings file list as a global option that still keeps per-code-scope
		// values.
		template.registerGlobalOptionCodeScopeAware(getOptionForField("globalFindingsFiles", CodeScopeAware.DEFAULT_CODE_SCOPE));
	}

	/**
	 * Builds one finding type per check mapping in the mappings file, with its description read
	 * from the descriptions folder and its options read from the options file.
	 */
	private void createFindingTypes(CodeScopeName codeScopeName) throws ProjectConfigurationException {
		Resource mappingsFile = Resource.of(JQAssistantConfiguration.class, MAPPINGS_FILE);
		Map<String, CheckMapping> stringCheckMappingMap = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
		Multimap<String, ToolCheckOption> optionsMap = readOptions(OPTIONS_FILE);
		for (CheckMapping checkMapping : stringCheckMappingMap.values()) {
			String ruleId = checkMapping.checkId;
			String readableCheckName = checkMapping.getReadableCheckName();
			String description = getDescription(checkMapping.checkId, DESCRIPTIONS_PATH);
			String group = checkMapping.group;
			EFindingEnablement defaultEnablement = checkMapping.defaultEnablement;
			boolean autoAllowed = checkMapping.autoAllowed;
			// Scans every option for each mapping, so the cost grows with mappings times options;
			// a mapping without options gets an empty list.
			Collection<ToolCheckOption> options = optionsMap.values().stream().filter(option -> option.checkId.equals(checkMapping.checkId)).toList();
			createFindingType(ruleId, readableCheckName, description, group, defaultEnablement, autoAllowed, options, codeScopeName);
		}
	}

	/**
	 * Casts the stored value to Boolean, so a non-boolean option value fails with
	 * ClassCastException, and an unset value turns into a NullPointerException on unboxing.
	 */
	private boolean getBooleanValueOfOption(String optionName, CodeScopeName codeScopeName) {
		return (Boolean) this.getOption(optionName).retrieveValue(codeScopeName);
	}

	/**
	 * Every group maps to the same indicator regardless of group name or code scope.
	 */
	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// All findings are architectural, since they provide information about the
		// architecture itself.
		return "Architecture";
	}

	/**
	 * Global jqassistant options relevant for the engine generating the findings upload.
	 *
	 * @param globalFindingsFiles         see {@link #globalFindingsFiles}.
	 * @param warningsEnabledForConstraints   whether warnings from constraints are enabled.
	 * @param warningsEnabledForConcepts  whether warnings from concepts are enabled.
	 * @param failuresEnabledForConstraints whether failures from constraints are enabled.
	 * @param failuresEnabledForConcepts   whether failures from concepts are enabled.
	 */
	public record JQAssistantOptions(List<String> globalFindingsFiles,
									 CodeScopeAware<Boolean> warningsEnabledForConstraints,
									 CodeScopeAware<Boolean> warningsEnabledForConcepts,
									 CodeScopeAware<Boolean> failuresEnabledForConstraints,
									 CodeScopeAware<Boolean> failuresEnabledForConcepts) implements Serializable {
	}
}
