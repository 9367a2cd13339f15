/*
 * Turns the Bandit TSV resources into finding types, and for each project into a Bandit
 * synchronizer trigger that runs in parallel. Check options are read from the options TSV when an
 * instance is built, and both finding registration and project configuration use them.
 * registerQualityIndicators reads the check mappings, creates a finding type for each enabled
 * check in the template's code scope, and then registers this configuration with the template.
 * configureProject gathers, for each code scope, the active checks and the name, value and type of
 * each option that belongs to them, and passes these to the trigger as four parameters.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.ToolConfigurationBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.findings.bandit.BanditSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/** Reads configuration from resources/bandit and creates findings and trigger. */
public class BanditConfiguration extends ToolConfigurationBase {

	public static final String FINDING_CATEGORY = "Bandit";

	/**
	 * Keyed by check id, and one check may have several options. The static path constant below is
	 * already set when this instance field is initialized.
	 */
	private final Multimap<String, ToolCheckOption> toolCheckOptionsByCheckId = readOptions(CHECK_OPTIONS_TSV);

	/** Root folder containing the TSVs for mapping checks/options to categories/descriptions */
	private static final String MAPPINGS_TSV_ROOT_DIR = "bandit";
	/** TSV providing  check ID -> Category -> Check Name mappings */
	private static final String CHECK_MAPPINGS_TSV = MAPPINGS_TSV_ROOT_DIR + "/check-mappings.tsv";
	/**
	 * In each option's fully qualified id, the part before '#' is the id of the check it belongs
	 * to.
	 */
	private static final String CHECK_OPTIONS_TSV = MAPPINGS_TSV_ROOT_DIR + "/check-options.tsv";

	public static final String EXPECTED_VERSION_FILE = MAPPINGS_TSV_ROOT_DIR + "/version.txt";
	/**
	 * Check descriptions are looked up in the same folder as the TSVs.
	 */
	private static final String DESCRIPTIONS_ROOT_DIR = MAPPINGS_TSV_ROOT_DIR;

	/** Constructor called by Java configuration framework */
	public BanditConfiguration() {
		super(EAnalysisTool.BANDIT, FINDING_CATEGORY);
		declareCodeScopeAware();
	}

	/** Goes through the check descriptor TSV and creates finding descriptors from them. */
	private void registerFindingDescriptors(CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// This map collects group-to-category pairs while the checks are processed, so each check
		// is validated against the pairs recorded by earlier checks.
		Map<String, String> groupToQualityIndicator = getGroupToQualityIndicator(codeScopeName);
		try {
			Map<String, CheckMapping> checks = loadChecksFromTSV();
			for (Map.Entry<String, CheckMapping> entry : checks.entrySet()) {
				CheckMapping mapping = entry.getValue();

				EFindingEnablement enablement = mapping.defaultEnablement;
				// A check with no default enablement in the TSV gets no finding type at all.
				if (enablement == null) {
					continue;
				}

				// Validation comes before the put, so the current pair is compared only with pairs
				// recorded earlier.
				CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(mapping.group, mapping.category,
						groupToQualityIndicator);

				// now evaluate all Bandit-specific properties
				groupToQualityIndicator.put(mapping.group, mapping.category);
				registerFindingDescriptorAndConfigOptions(entry.getKey(), mapping, enablement, codeScopeName);
			}
		} catch (IOException e) {
			// I/O failures while reading the mappings or a description are rethrown as
			// configuration exceptions.
			throw new ProjectConfigurationException(e);
		}
	}

	/** Reads a check from the TSV and registers the findings and configuration options. */
	private void registerFindingDescriptorAndConfigOptions(String checkId, CheckMapping checkMapping,
			EFindingEnablement enablement, CodeScopeName codeScopeName)
			throws IOException, ProjectConfigurationException {
		String readableCheckName = checkMapping.getReadableCheckName();
		String group = this.getGroup(checkMapping.group);
		String description = getDescription(checkId, DESCRIPTIONS_ROOT_DIR);
		// Guava's Multimap.get returns an empty collection, not null, for a check without options.
		Collection<ToolCheckOption> options = toolCheckOptionsByCheckId.get(checkId);

		// An empty description is only logged, and the finding type is still created.
		if (StringUtils.isEmpty(description)) {
			LogManager.getLogger().error("Empty description for check {}", checkId);
		}
		createFindingType(checkId, readableCheckName, description, group, enablement, checkMapping.autoAllowed,
				options, codeScopeName);
	}

	/** @return Checks by check root from TSV via {@link #CHECK_MAPPINGS_TSV} */
	private static @NonNull Map<String, CheckMapping> loadChecksFromTSV() throws IOException {
		Resource mappingsFile = Resource.of(BanditConfiguration.class, CHECK_MAPPINGS_TSV);
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// A group that is missing from the map falls back to a catch-all quality indicator name.
		return getGroupToQualityIndicator(codeScopeName).getOrDefault(groupName, "Uncategorized Bandit Check");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());
		// Without active checks, neither the trigger nor the base project configuration is
		// created.
		if (activeChecksPerCodeScope == null) {
			return;
		}
		// init. trigger parameters
		CodeScopeAware<Collection<String>> selectedOptionsPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Collection<String>> optionValuesPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Collection<String>> optionTypesPerCodeScope = CodeScopeAware.empty();

		// apply config. options
		for (CodeScopeName codeScopeName : activeChecksPerCodeScope.getCodeScopeNames()) {
			// The lists are created before the empty check, so a scope with no active checks still
			// passes three empty lists to the trigger.
			initForCodeScope(codeScopeName, selectedOptionsPerCodeScope, optionValuesPerCodeScope,
					optionTypesPerCodeScope);

			if (activeChecksPerCodeScope.getValue(codeScopeName).isEmpty()) {
				continue;
			}
			// Copied into a set so that membership is tested quickly for each option.
			Set<String> selectedChecks = new HashSet<>(activeChecksPerCodeScope.getValue(codeScopeName));
			for (Map.Entry<String, ToolCheckOption> entry : toolCheckOptionsByCheckId.entries()) {
				ToolCheckOption option = entry.getValue();
				String optionName = option.fullQualifiedID;
				// Options are matched through the check-id prefix of their qualified id, not
				// through the multimap key.
				if (!checkIsActive(selectedChecks, optionName)) {
					continue;
				}
				configureOption(codeScopeName, optionName, option, selectedOptionsPerCodeScope, optionValuesPerCodeScope,
						optionTypesPerCodeScope);
			}
		}

		// One trigger covers all code scopes, with each parameter keyed by scope.
		TriggerBuilder triggerBuilder = createTrigger(activeChecksPerCodeScope, selectedOptionsPerCodeScope,
				optionValuesPerCodeScope, optionTypesPerCodeScope);
		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	private void configureOption(CodeScopeName codeScopeName, String optionName, ToolCheckOption option,
			CodeScopeAware<Collection<String>> selectedOptionsPerCodeScope,
			CodeScopeAware<Collection<String>> optionValuesPerCodeScope,
			CodeScopeAware<Collection<String>> optionTypesPerCodeScope) {
		Object value = valueByOptionsId.getValue(codeScopeName).get(optionName);

		// A missing value stays null instead of becoming the text "null", which String.valueOf
		// alone would produce.
		String optionValue = Optional.ofNullable(value).map(String::valueOf).orElse(null);
		String optionType = option.type.getTypeName();
		// String lists lose their outer brackets. For example, the text "[a, b]" becomes "a, b".
		if (option.type == EToolCheckOptionType.STRING_LIST && optionValue != null) {
			optionValue = StringUtils.stripPrefix(optionValue, "[");
			optionValue = StringUtils.stripSuffix(optionValue, "]");
		}

		// All three lists receive an entry, even when the value is null, so their positions stay
		// aligned.
		selectedOptionsPerCodeScope.getValue(codeScopeName).add(option.getReadableName());
		optionValuesPerCodeScope.getValue(codeScopeName).add(optionValue);
		optionTypesPerCodeScope.getValue(codeScopeName).add(optionType);
	}

	private static void initForCodeScope(CodeScopeName codeScopeName,
			CodeScopeAware<Collection<String>> selectedOptionsPerCodeScope,
			CodeScopeAware<Collection<String>> optionValuesPerCodeScope,
			CodeScopeAware<Collection<String>> optionTypesPerCodeScope) {

		selectedOptionsPerCodeScope.setValue(codeScopeName, new ArrayList<>());
		optionValuesPerCodeScope.setValue(codeScopeName, new ArrayList<>());
		optionTypesPerCodeScope.setValue(codeScopeName, new ArrayList<>());
	}

	private static TriggerBuilder createTrigger(CodeScopeAware<Collection<String>> activeChecksPerCodeScope,
			CodeScopeAware<Collection<String>> selectedOptionsPerCodeScope,
			CodeScopeAware<Collection<String>> optionValuesPerCodeScope,
			CodeScopeAware<Collection<String>> optionTypesPerCodeScope) {

		TriggerBuilder triggerBuilder = new TriggerBuilder(BanditSynchronizer.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.setTriggerParameter("checks", ITriggerParameter.of(activeChecksPerCodeScope));
		triggerBuilder.setTriggerParameter("check-options", ITriggerParameter.of(selectedOptionsPerCodeScope));
		triggerBuilder.setTriggerParameter("check-option-values", ITriggerParameter.of(optionValuesPerCodeScope));
		triggerBuilder.setTriggerParameter("check-option-types", ITriggerParameter.of(optionTypesPerCodeScope));
		return triggerBuilder;
	}

	/** @return true if check-root for the option is active. */
	private static boolean checkIsActive(Set<String> activeChecks, String optionName) {
		// For example, an option id "X1#level" yields the check id "X1", and the option is kept
		// only if "X1" is among the active checks.
		String checkId = StringUtils.getFirstPart(optionName, "#");
		return activeChecks.contains(checkId);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// Any SolmeRioException from the version check is wrapped together with its cause.
			BanditSynchronizer.verifyVersion();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException("Bandit tool validation failed", e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Nothing is registered unless Bandit is among the requested tools.
		if (!tools.contains(tool)) {
			return;
		}
		registerFindingDescriptors(template.getCodeScope());
		super.registerQualityIndicators(template, languages, tools);
		// The template registration comes last, after the findings and the base indicators have
		// been registered.
		template.registerConfiguration(this);
	}
}
