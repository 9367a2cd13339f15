package com.melnevo.index.configuration.tools;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Multimap;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.text.identifier.CompoundBreaker;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for clang-tidy with the given checks.
 */
public class ClangTidyConfiguration extends ToolConfigurationBase {

	/**
	 * Matches a markdown heading of the form
	 *
	 * <pre>
	 * Heading
	 * ======
	 * </pre>
	 */
	private static final Pattern DESCRIPTION_REMOVE_HEADING_PATTERN = Pattern.compile("(?s)^.*?====+");

	/**
	 * Removes annotations of the form:
	 *
	 * <pre>
	 * `redirect` redirects here as an alias for this check
	 * </pre>
	 */
	private static final Pattern DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN = Pattern
			.compile("`[^`]*`\\s+redirects\\s+here\\s+as\\s+an\\s+alias\\s+for\\s+this\\s+check.\\s*");

	/**
	 * Removes all trailing Options or option sections
	 *
	 * <pre>
	 * Options`
	 * --------
	 * \s
	 * </pre>
	 *
	 * or
	 *
	 * <pre>
	 * .. option::
	 * </pre>
	 *
	 * The option section will later be merged into the descriptions.
	 */
	private static final Pattern DESCRIPTION_OPTIONS_SECTION_PATTERN = Pattern
			.compile("(?s)\n(Options?\\s*|.. option::.*?)\n.*$");

	/**
	 * Matches `.. code-block::`. Converts to a markdown cpp code block.
	 *
	 * <pre>
	 * .. code-block:: bash
	 * <pre>
	 * .. code-block:: C++
	 * </pre>
	 */
	private static final Pattern DESCRIPTION_MATCH_CODE_BLOCKS_PATTERN = Pattern
			.compile("(?s)\n\\.\\. code-block::.*?\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");

	/**
	 * Matches unspecified `.. code::` sections. Lines are needed.
	 *
	 * <pre>
	 * .. code::
	 * </pre>
	 */
	private static final Pattern DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN = Pattern
			.compile("(?s)\n\\.\\. code::\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");

	/**
	 * Matches `.. code:: c++`. Converts to markdown.
	 *
	 * <pre>
	 * .. code:: c++
	 * <pre>
	 * .. code:: c++11
	 * </pre>
	 */
	private static final Pattern DESCRIPTION_MATCH_PRE_CPP_BLOCKS_PATTERN = Pattern
			.compile("(?s)\n\\.\\. code:: c\\+{0,2}\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");

	/**
	 * Matches a redirection of aliases at the beginning of a description.
	 *
	 * <pre>
	 * The llvm-prefer-register-over-unsigned check is an alias, please see
	 *      `llvm-else-after-return <llvm-else-after-return.html>`_ for more information.
	 * </pre>
	 *
	 * or
	 *
	 * <pre>
	 * This check is an alias for
	 *      `cppcoreguidelines-owning-memory <cppcoreguidelines-owning-memory.html>`_.
	 * </pre>
	 */
	private static final Pattern DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN = Pattern
			.compile("^\\s*(?:The\\s+\\S+\\s+check\\s+is\\s+an\\s+alias,\\s*please\\s+see\\s+|This\\s+check\\s+is\\s+an\\s+alias\\s+for\\s+)`([^ `]+)");

	/**
	 * Matches direct links in rst files.
	 * <p>
	 * <b>ATTENTION</b>: Some links could not be matched or matching might be
	 * expected (see DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN)
	 *
	 * <pre>
	 * `Wmissing-field-initializers <https://clang.llvm.org/docs/DiagnosticsReference.html#wmissing-field-initializers>`_
	 * </pre>
	 */
	private static final Pattern DESCRIPTION_MATCH_LINKS_PATTERN = Pattern
			.compile("(?s)`([^`<]+)\\s*<([^<>`]*?)>`_");

	/**
	 * Matches the descriptions of single options, capturing the option name and its
	 * description.
	 */
	private static final Pattern DESCRIPTION_SINGLE_OPTION_PATTERN = Pattern
			.compile("(?s).. option::\\s*(\\S+)\\s*\n(.*?)(?=.. option|$)");

	/** The finding category name */
	public static final String FINDING_CATEGORY = "clang-tidy";

	/** Path to the check mappings TSV. */
	public static final String CLANG_TIDY_MAPPINGS_TSV = FINDING_CATEGORY + "/check-mappings.tsv";

	/** Path to the check options TSV. */
	public static final String CLANG_TIDY_CHECK_OPTIONS_TSV = FINDING_CATEGORY + "/check-options.tsv";

	/** The expected clang-tidy version. */
	public static final String EXPECTED_VERSION_FILE = FINDING_CATEGORY + "/version.txt";

	/** The location of the description resources. */
	public static final String DESCRIPTIONS_DIRECTORY = FINDING_CATEGORY + "/descriptions/";

	/** The default enabled checks for C regex. */
	public static final String DEFAULT_ENABLED_CHECKS_FOR_C_REGEX = ".*";

	/** Enabled checks for C regex. By default, enable all checks for C. */
	@ConfigExposed(name = "Clang-Tidy: Enabled Checks for C", description
			= "Regex filter for clang-tidy check names that can be run on C code (all checks are executed for C++ code). "
			+ "Checks are executed if the corresponding rule is selected in the analysis profile.",
			visibility = EConfigVisibility.EXPERT
	)
	public String enabledChecksForCRegex = DEFAULT_ENABLED_CHECKS_FOR_C_REGEX;

	/**
	 * The check options defined in {@link #CLANG_TIDY_CHECK_OPTIONS_TSV}, keyed by
	 * check id.
	 */
	private final Multimap<String, ToolCheckOption> toolCheckOptions;

	/** Mapping of group names to their category names from tsv. */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/** Constructor */
	public ClangTidyConfiguration() throws ProjectConfigurationException {
		// The options must be loaded before the loop below, which looks them up by check id.
		super(EAnalysisTool.CLANG_TIDY, FINDING_CATEGORY);

		toolCheckOptions = readOptions(CLANG_TIDY_CHECK_OPTIONS_TSV);
		try {
			Map<String, CheckMapping> configuredChecks = loadCheckMappings();

			// This map is built before any finding is registered, because
			// determineQualityIndicator reads it.
			initializeGroupToCategoryMap(configuredChecks);

			for (Map.Entry<String, CheckMapping> entry : configuredChecks.entrySet()) {
				CheckMapping checkMapping = entry.getValue();
				EFindingEnablement enablement = checkMapping.defaultEnablement;

				// A mapping row without a default enablement is skipped, so that check gets no
				// finding type and no options.
				if (enablement == null) {
					continue;
				}

				registerFindingDescriptorAndConfigOptions(entry.getKey(), checkMapping, enablement);
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException(e);
		}
		// Exposure runs last, after every finding and option exists.
		autoExpose();
	}

	/**
	 * Registers the options and findings. Adds a documentation to options and findings.
	 *
	 * @param checkId Check id.
	 * @param checkMapping Values from {@link #CLANG_TIDY_MAPPINGS_TSV}.
	 * @param enablement Enablement from {@link #CLANG_TIDY_MAPPINGS_TSV}.
	 */
	private void registerFindingDescriptorAndConfigOptions(String checkId, CheckMapping checkMapping,
			EFindingEnablement enablement) throws IOException, ProjectConfigurationException {

		String readableCheckName = checkMapping.readableCheckName;
		Map<String, String> descriptions = loadCheckAndOptionDescriptions(checkId);

		String group = getGroup(checkMapping.group);

		// Option ids are expected to start with "<checkId>."; the substring below drops exactly
		// that prefix. For "a-b.MaxSize", the simple name is "MaxSize", and it is then split into
		// readable words.
		String optionPrefix = checkId + ".";
		Collection<ToolCheckOption> options = toolCheckOptions.get(checkId);

		for (ToolCheckOption toolCheckOption : options) {
			String optionName = toolCheckOption.optionId;
			String simpleName = optionName.substring(optionPrefix.length());
			String readableOptionName = StringUtils.concat(CompoundBreaker.breakCompound(simpleName, false), " ");
			// An option the rst file does not document gets an empty description.
			String optionDescription = descriptions.getOrDefault(optionName, "");
			toolCheckOption.setDescription(optionDescription);
			toolCheckOption.setReadableName(readableCheckName + ": " + readableOptionName);
		}

		createFindingType(checkId, readableCheckName,
				descriptions.getOrDefault(checkId, "No description provided for check "
						+ checkId + " by the Clang-Tidy analyzer project."),
				group, enablement, options);
	}

	/**
	 * Gets the group of a checkID and converts it to a category.
	 * <p>
	 * Also validates consistency of group <-> category mapping. It should not occur
	 * but it checks if the data policy of 1-to-1 relations between group and category
	 * is satisfied or not.
	 * </p>
	 */
	private void initializeGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;

			// The check runs before put, so a group already mapped to a different category is
			// caught by the validator and is not silently overwritten.
			CheckMapping.validateGroupToCategoryMapping(group, category, groupToCategory);

			groupToCategory.put(group, category);
		}
	}

	/** Loads {@link #CLANG_TIDY_MAPPINGS_TSV}. */
	@VisibleForTesting
	public static Map<String, CheckMapping> loadCheckMappings() {
		Resource mappingsFile = Resource.of(ClangTidyConfiguration.class, CLANG_TIDY_MAPPINGS_TSV);
		return CheckMapping.readMappingsFromTsv(mappingsFile);
	}

	@Override
	public Set<ELanguage> determineLanguages(String checkName) {
		return determineCheckLanguages(checkName);
	}

	/** Determines the supported languages for the check with the given name. */
	public static Set<ELanguage> determineCheckLanguages(String checkName) {
		// Matching ignores case and tests objc before darwin. A name that contains both is treated
		// as Objective-C only.
		if (checkName.toLowerCase().contains("objc")) {
			return EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);
		} else if (checkName.toLowerCase().contains("darwin")) {
			return EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.CPP, ELanguage.C);
		} else {
			return EnumSet.of(ELanguage.CPP, ELanguage.C);
		}

	}

	/** Loads {@link #DESCRIPTIONS_DIRECTORY}. */
	@VisibleForTesting
	/* package */ static Map<String, String> loadCheckAndOptionDescriptions(String checkName) {
		return loadCheckAndOptionDescriptions(checkName, checkName);
	}

	/**
	 * Tries to load a description from the following sources:
	 * <p>
	 * First; try to find the description in
	 * {@value #DESCRIPTIONS_DIRECTORY} via the checkNameForLoading.
	 * This file may contain options (see {@link #DESCRIPTION_OPTIONS_SECTION_PATTERN}).
	 * <p>
	 * If the file was found, check if the description contains a redirection.
	 * In case of redirection try to find the description again in
	 * {@value #DESCRIPTIONS_DIRECTORY} via the redirection name (target of redirection)
	 * but with respect to the original checkNameForResultMap.
	 * <p>
	 * If no description was found return empty map.
	 *
	 * @param checkNameForLoading Name of check to search for in {@value #DESCRIPTIONS_DIRECTORY}.
	 * @param checkNameForResultMap The name of the check to use as prefix for checks and options.
	 * @return Map containing the check description for {@code checkNameForResultMap} and
	 * optional additional matches of options and their descriptions with key
	 * {@code checkNameForResultMap.<optionName>}.
	 * Or empty map.
	 */
	private static Map<String, String> loadCheckAndOptionDescriptions(String checkNameForLoading,
			String checkNameForResultMap) {
		// A missing rst file gives an empty map. Callers then fall back to default texts.
		Optional<Resource> descriptionFile = Resource.asOptional(ClangTidyConfiguration.class,
				DESCRIPTIONS_DIRECTORY + checkNameForLoading + ".rst");
		if (descriptionFile.isEmpty()) {
			return Collections.emptyMap();
		}

		String description = descriptionFile.get().getContent();

		String optionsPart = "";

		// The options section is cut off first. Otherwise the code-block and link rewrites below
		// would also change the option texts, and those texts are parsed separately at the end.
		Matcher optionsSectionMatcher = DESCRIPTION_OPTIONS_SECTION_PATTERN.matcher(description);
		if (optionsSectionMatcher.find()) {
			optionsPart = optionsSectionMatcher.group();
			description = optionsSectionMatcher.replaceFirst("");
		}

		// Only the first heading, up to its ==== underline, is removed.
		description = DESCRIPTION_REMOVE_HEADING_PATTERN.matcher(description).replaceFirst("");

		Matcher aliasRedirectionMatcher = DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN.matcher(description);
		// If the description says it is an alias, the target's file is loaded instead, but under
		// the original check name. Redirection stops when the target's file has no alias line or
		// does not exist. A cycle of aliases would recurse without end.
		if (aliasRedirectionMatcher.find()) {
			return loadCheckAndOptionDescriptions(aliasRedirectionMatcher.group(1).trim(), checkNameForResultMap);
		}

		description = DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN.matcher(description).replaceAll("");
		// The specific code-block and c++ code forms must be converted before the generic "..
		// code::" pattern, or they would be labelled as plain line blocks.
		description = DESCRIPTION_MATCH_CODE_BLOCKS_PATTERN.matcher(description).replaceAll("\n``` cpp\n$1\n```\n");
		description = DESCRIPTION_MATCH_PRE_CPP_BLOCKS_PATTERN.matcher(description).replaceAll("\n``` cpp\n$1\n```\n");
		description = DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN.matcher(description).replaceAll("\n``` line\n$1\n```\n");
		// Links are rewritten last, so rst links inside converted code blocks also become markdown
		// links.
		description = DESCRIPTION_MATCH_LINKS_PATTERN.matcher(description).replaceAll("[$1]($2)");

		Map<String, String> result = new HashMap<>();
		// Each option entry is keyed as "<checkName>.<option>", which matches the option ids used
		// in registerFindingDescriptorAndConfigOptions.
		result.put(checkNameForResultMap, description.trim());

		Matcher optionsMatcher = DESCRIPTION_SINGLE_OPTION_PATTERN.matcher(optionsPart);
		while (optionsMatcher.find()) {
			result.put(checkNameForResultMap + "." + optionsMatcher.group(1),
					optionsMatcher.group(2).trim());
		}

		return result;
	}

	@Override
	protected String determineQualityIndicator(String groupName) {
		// A group that does not appear in the mappings file goes to a fixed fallback category.
		return groupToCategory.getOrDefault(groupName, "Uncategorized Clang-Tidy Checks");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames();
		// With no active checks, no trigger is created and base configuration is skipped as well.
		if (selectedChecks.isEmpty()) {
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(ClangTidySynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameters("checks", selectedChecks);
		trigger.addBlockParameter("enabled-checks-for-c-regex", enabledChecksForCRegex);

		for (Map.Entry<String, Object> entry : valueByOptionsId.entrySet()) {
			// A null value becomes the string "null" here and is passed on. Only empty values are
			// dropped.
			String value = String.valueOf(entry.getValue());
			if (StringUtils.isEmpty(value)) {
				continue;
			}

			// Only the part after the last '#' of the option key is used as the clang-tidy option
			// name.
			String optionName = StringUtils.getLastPart(entry.getKey(), "#");

			trigger.addBlockParameter("check-options", AnalysisStepParameter.buildParameterPair(optionName, value));
		}
		proxy.createTrigger(trigger);

		// The base configuration runs only after this tool's trigger has been created.
		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The global C regex option is registered only when clang-tidy is among the selected
		// tools.
		if (!tools.contains(EAnalysisTool.CLANG_TIDY)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("enabledChecksForCRegex"));
	}
}
