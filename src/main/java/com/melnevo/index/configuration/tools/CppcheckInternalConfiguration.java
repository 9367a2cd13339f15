/*
 * Builds the internal Cppcheck finding set from two bundled resources: a list of check IDs, and a
 * TSV of mappings that gives each check a readable name, group, category and default enablement.
 * The constructor first records each mapping's group-to-category pair. It then registers a C/C++
 * finding for each listed ID that has a mapping with a non-null enablement, taking descriptions
 * from the cppcheck executable when it is available. The recorded pairs later decide each group's
 * quality indicator. configureProject creates a parallel synchronizer trigger carrying the active
 * group names and the C regex, and does nothing when no group is active.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.cppcheck.CppcheckRunner;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration generator for Cppcheck. Automatically aggregates findings from the cppcheck checks.txt and the
 * check-mappings file.
 */
public class CppcheckInternalConfiguration extends ToolConfigurationBase {

	public static final String FINDING_CATEGORY = "cppcheck";

	private static final String CPPCHECK_MAPPINGS_TSV = "2_7/check-mappings.tsv";
	public static final String CHECKS_FILE = "2_7/checks.txt";
	public static final String DEFAULT_ENABLED_CHECKS_FOR_C_REGEX = ".*";

	/**
	 * Filled in the constructor from all mappings before any finding is registered, and read by
	 * determineQualityIndicator.
	 */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/**
	 * The default matches every check name, so by default all selected checks also run on C code.
	 * The value is passed unchanged to the trigger.
	 */
	@ConfigExposed(name = "Cppcheck: Enabled Checks for C", description = "Regex filter for cppcheck check names "
			+ "that can be run on C code (all checks are executed for C++ code). Checks are executed if the corresponding "
			+ "rule is selected in the analysis profile.", visibility = EConfigVisibility.EXPERT)
	public String enabledChecksForCRegex = DEFAULT_ENABLED_CHECKS_FOR_C_REGEX;

	/**
	 * @see #FINDING_CATEGORY
	 */
	public CppcheckInternalConfiguration() {
		super(EAnalysisTool.CPPCHECK_INTERNAL, FINDING_CATEGORY);

		// IDs come from the list file. A mapping with no listed ID still contributes its
		// group-to-category pair but produces no finding.
		List<String> checkIds = loadAvailableCheckIds();
		Map<String, CheckMapping> configuredChecks = loadCheckMappings();
		initializeGroupToCategoryMap(configuredChecks);

		// Without a cppcheck executable, every finding gets the fallback text naming its check ID.
		Map<String, String> descriptions = Collections.emptyMap();
		if (CppcheckRunner.cppCheckIsAvailable()) { // Can/should we instead instantiate cppcheck and just call a member?
			descriptions = CppcheckRunner.getCheckDescriptions();
		}
		for (String checkId : checkIds) {
			CheckMapping checkMapping = configuredChecks.get(checkId);
			// A listed check without a mapping is logged and skipped instead of failing
			// construction.
			if (checkMapping == null) {
				logMissingCheckMapping(checkId);
				continue;
			}
			EFindingEnablement enablement = checkMapping.defaultEnablement;
			// A null default enablement in the mappings marks the check as disabled, so no finding
			// is registered for it.
			if (enablement == null) {
				continue; // disabled
			}
			String readableCheckName = checkMapping.readableCheckName;
			FindingDescriptor finding = new FindingDescriptor(readableCheckName, tool, EnumSet.of(ELanguage.CPP,
					ELanguage.C), enablement, descriptions.getOrDefault(checkId,
							"No description provided for check " + checkId + " by the cppcheck executable."));
			// The finding is keyed by the raw cppcheck ID, while getGroup resolves the group name
			// taken from the mapping.
			String group = getGroup(checkMapping.group);
			registerFinding(finding, group, checkId);
		}
		autoExpose();
	}

	private static void logMissingCheckMapping(String checkId) {
		LogManager.getLogger().error("Ignoring Cppcheck check " + checkId
				+ " due to missing mapping in " + CPPCHECK_MAPPINGS_TSV + ". Mappings file should be updated. "
				+ "Please inform q-model guild.");
	}

	private void initializeGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;
			// Each pair is validated against the pairs already put by earlier mappings before it
			// is added.
			CheckMapping.validateGroupToCategoryMapping(group, category, groupToCategory);
			groupToCategory.put(group, category);
		}
	}

	/**
	 * Parse check mappings file
	 */
	public static Map<String, CheckMapping> loadCheckMappings() {
		Resource mappingsFile = Resource.of(CppcheckSynchronizer.class, CPPCHECK_MAPPINGS_TSV);
		return CheckMapping.readMappingsFromTsv(mappingsFile);
	}

	/**
	 * Load the list of check IDs from an included data-file.
	 */
	public static List<String> loadAvailableCheckIds() {
		ArrayList<String> checkNames = new ArrayList<>();

		// Both bundled resources are looked up relative to CppcheckSynchronizer, not this class.
		String listFileContents = Resource.of(CppcheckSynchronizer.class, CHECKS_FILE).getContent();

		for (String line : StringUtils.splitLines(listFileContents)) {
			line = line.trim();
			// Lines are trimmed first, so indented comments and whitespace-only lines are also
			// skipped. Every other line is taken verbatim as an ID, duplicates included.
			if (line.startsWith("//") || line.isEmpty()) {
				// Comment line or empty line
				continue;
			}
			checkNames.add(line);
		}
		return checkNames;
	}

	/** {@inheritDoc} */
	@Override
	protected String determineQualityIndicator(String groupName) {
		// Groups with no recorded category share a single fallback quality indicator.
		return groupToCategory.getOrDefault(groupName, "Uncategorized Cppcheck Checks");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames();
		// With nothing selected, neither the trigger nor the base configuration is set up.
		if (selectedChecks.isEmpty()) {
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(CppcheckSynchronizer.class, ETriggerConcurrency.PARALLEL);

		// The synchronizer receives active group names, not individual check IDs.
		trigger.addBlockParameters("checks", selectedChecks);
		trigger.addBlockParameter("enabled-checks-for-c-regex", enabledChecksForCRegex);

		proxy.createTrigger(trigger);

		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Indicators and the regex option appear only when the internal Cppcheck tool is selected.
		if (!tools.contains(EAnalysisTool.CPPCHECK_INTERNAL)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("enabledChecksForCRegex"));
	}
}
