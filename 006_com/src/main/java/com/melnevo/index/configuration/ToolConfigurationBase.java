package com.melnevo.index.configuration;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.option.ToolCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.NumberOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringListOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringOptionDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for tool configuration using Check Framework and TSV files of rules
 * and options.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** The tool for which this configuration provides the finding descriptors. */
	protected final EAnalysisTool tool;

	/**
	 * The category name for the findings descriptors of this tool configuration.
	 * For measures based on them the analysis group name determines the base
	 * name.
	 */
	private final String categoryName;

	/**
	 * Requested project configuration permits suffixes to group names to
	 * distinguish between multiple profiles of the tool This field stores this
	 * suffix
	 */
	private final String analysisGroupSuffix;

	/**
	 * Finding descriptors by finding group name. Required in
	 * {@link #configureProject} to create the project config from the registered
	 * descriptors.
	 */
	private final Map<String, FindingDescriptor> findingDescriptorsByFindingGroup = new HashMap<>();

	/**
	 * Descriptors by analysis group. Multiple descriptors might belong to one
	 * analysis (to select different profiles they need to be grouped) but we only
	 * want to define one project configuration per analysis. To do this, we
	 * register descriptors by group with the quality indicator creator. As the
	 * group has no association to the quality indicator, we hold an additional
	 * map.
	 */
	private final ListMap<String, FindingDescriptor> findingDescriptorsByAnalysisGroup = new ListMap<>();

	/** Mapping of group names to quality indicators */
	private final Map<String, String> groupToQualityIndicator = new HashMap<>();

	/** Mapping of option ids to values. */
	protected final Map<String, Object> valueByOptionsId = new HashMap<>();

	/**
	 * Constructor for only one finding group per category.
	 *
	 * @param tool                  The tool for which this configuration wil
	 *                              provide {@link FindingDescriptor}s if there is
	 *                              only one finding group per category.
	 * @param categoryName          The name for the category to which
	 *                              {@link FindingDescriptor}s registered in this
	 *                              configuration belong.
	 * @param analysisGroupSuffix   Optional empty-able suffix per analysis group
	 *                              (not per category) to distinguish between
	 *                              multiple profiles for a tool.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;

		// An empty or null suffix becomes "", so getGroup returns group names unchanged; otherwise
		// "Pro" turns "Naming" into "Naming (Pro)".
		if (StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			// The parentheses and leading space are part of the stored suffix, so stripSuffix in
			// registerQualityIndicators must see exactly this form to recover the plain group
			// name.
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/**
	 * Constructor for only one finding group per category without the additional
	 * analysis group suffix.
	 *
	 * @param tool         The tool for which this configuration will provide
	 *                     {@link FindingDescriptor}s if there is only one
	 *                     finding group per category.
	 * @param categoryName The name for the category to which
	 *                     {@link FindingDescriptor}s registered in this
	 *                     configuration belong.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName) {
		// Passing null selects the empty suffix branch above.
		this(tool, categoryName, null);
	}

	/**
	 * Constructor to use if a tool uses only finding groups.
	 *
	 * @param tool              The tool for which this configuration provides the
	 *                          {@link FindingDescriptor}s.
	 * @param categoryName      The name for the category to which
	 *                          {@link FindingDescriptor}s registered in this
	 *                          configuration belong.
	 * @param descriptionPath   Path to the location of the descriptions.
	 * @param mappingsFile      Path to the TSV file with the check mappings.
	 * @param analysisGroupSuffix Optional empty-able suffix per analysis group
	 *                          (not per category) to distinguish between multiple
	 *                          profiles for a tool.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String descriptionPath,
			String mappingsFile, String analysisGroupSuffix) throws ProjectConfigurationException {
		// A null options file makes readOptions return an empty multimap, so findings get no
		// referenced options.
		this(tool, categoryName, descriptionPath, mappingsFile, /* optionsFile */ null, analysisGroupSuffix);
	}

	/**
	 * Constructor to use is a tool groups its finding categories and uses for these
	 * groups multiple finding descriptor groups per category. This enables
	 * project-creators later to select a subset of certain checks only for the
	 * given category.
	 *
	 * @param tool                  The tool for which this configuration provides the
	 *                              {@link FindingDescriptor}s.
	 * @param categoryName          The category name for the category to
	 *                              which {@link FindingDescriptor}s registered in
	 *                              this configuration belong.
	 * @param descriptionsPath      Path to the location of the descriptions.
	 * @param rulesMappingFile      Path to the TSV file with the rule mappings.
	 * @param optionsMappingFile    Optional path to the TSV file with the options.
	 * @param analysisGroupSuffix   Optional empty-able suffix per analysis group
	 *                              (not per category) to distinguish between
	 *                              multiple profiles for a tool.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String descriptionsPath,
			String rulesMappingFile, @Nullable String optionsMappingFile, String analysisGroupSuffix)
			throws ProjectConfigurationException {
		this.tool = tool;
		this.categoryName = categoryName;
		// Like the three-argument constructor, an empty or null suffix becomes "" and any other
		// suffix is wrapped in " (...)".
		this.analysisGroupSuffix = StringUtils.isEmpty(analysisGroupSuffix) ? "" : " (" + analysisGroupSuffix + ")";

		try {
			// Must run after the fields are set, because createFindingType reads tool and
			// registration uses the group maps.
			readMappingsAndDescriptions(rulesMappingFile, optionsMappingFile, descriptionsPath);
		} catch (ResourceException e) {
			// Resource failures surface as configuration errors so callers only handle
			// ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Registers a new finding type in this configuration. Additional due to our
	 * grouping of {@link FindingDescriptor}s this method requires two group names:
	 * one for archetype groups in the wizard and another one, which is used to
	 * create project findings entries.
	 *
	 * @param finding            The {@link FindingDescriptor}.
	 * @param analysisGroupName  The analysis group name, which is used in the
	 *                           wizard.
	 * @param findingsGroupName  The findings group name.
	 */
	protected void registerFinding(FindingDescriptor finding, String analysisGroupName, String findingsGroupName) {
		addFindingDescriptor(finding);
		// A second finding with the same findings group name replaces the earlier one here, while
		// the analysis group list keeps both.
		findingDescriptorsByFindingGroup.put(findingsGroupName, finding);
		findingDescriptorsByAnalysisGroup.add(analysisGroupName, finding);
	}

	/**
	 * Returns the given group name with the analysis group suffix appended, so
	 * that groups of different profiles of the same tool stay apart.
	 */
	protected String getGroup(String groupName) {
		// Example: with suffix " (Pro)", "Naming" becomes "Naming (Pro)".
		return groupName + analysisGroupSuffix;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// One findings schema entry per findings group; HashMap iteration order is not fixed.
		for (Map.Entry<String, FindingDescriptor> entry : findingDescriptorsByFindingGroup.entrySet()) {
			proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Nothing is registered unless this configuration's own tool is among the enabled tools.
		if (!tools.contains(tool)) {
			return;
		}

		for (String group : findingDescriptorsByAnalysisGroup.getKeys()) {
			List<ConfigurationItemBase> configurationItems = determineConfigurationItems(languages, group);

			// Groups whose findings match none of the enabled languages are skipped, so no empty
			// item lists are registered.
			if (!configurationItems.isEmpty()) {
				String qualityIndicatorName = determineQualityIndicator(
						StringUtils.stripSuffix(group, analysisGroupSuffix));
				template.registerConfigurationItems(group, qualityIndicatorName, configurationItems);
			}
		}
	}

	/**
	 * Determines all {@link ConfigurationItemBase}s relevant for the given
	 * languages in the given group.
	 */
	private List<ConfigurationItemBase> determineConfigurationItems(Set<ELanguage> languages, String group) {
		List<ConfigurationItemBase> configurationItems = new ArrayList<>();

		// Each included finding is followed directly by its own options in the item list.
		for (FindingDescriptor findingDescriptor : findingDescriptorsByAnalysisGroup.getCollection(group)) {
			if (!findingShouldBeIncluded(languages, findingDescriptor)) {
				continue;
			}

			configurationItems.add(findingDescriptor);
			configurationItems.addAll(findingDescriptor.getReferencedOptions());
		}

		return configurationItems;
	}

	/**
	 * Returns whether the given {@link FindingDescriptor} should be included for the
	 * given set of languages. We include the finding if it has at least one
	 * language in common with {@code languages}.
	 */
	private static boolean findingShouldBeIncluded(Set<ELanguage> languages,
			FindingDescriptor findingDescriptor) {
		// An empty language set on either side means no overlap, so the finding is left out.
		return !CollectionUtils.intersectionSet(languages, findingDescriptor.getLanguages()).isEmpty();
	}

	/**
	 * Adds parameter to trigger builder if not empty. Checks for existence of
	 * specified file and throws {@link ProjectConfigurationException} if it does
	 * not exist.
	 */
	protected static void addFileParameter(TriggerBuilder triggerBuilder, String parameterName, String fileName)
			throws ProjectConfigurationException {
		// Null or empty file names add no parameter and raise no error.
		if (!StringUtils.isEmpty(fileName)) {
			// Existence is checked against the local file system at configuration time, relative
			// paths against the working directory.
			if (!new File(fileName).exists()) {
				throw new ProjectConfigurationException("Specified file could not be found: " + fileName);
			}
			triggerBuilder.addBlockParameter(parameterName, fileName);
		}
	}

	/** Determines the quality indicator for the given analysis group. */
	protected String determineQualityIndicator(String groupName) {
		String qualityIndicatorName = groupToQualityIndicator.get(groupName);
		if (qualityIndicatorName != null) {
			return qualityIndicatorName;
		}
		// Groups without a category from the mapping file fall back to this indicator.
		return "Comprehensibility";
	}

	/**
	 * Returns list of group names that contain at least one active finding.
	 */
	protected List<String> getActiveFindingGroupNames() {
		List<String> names = new ArrayList<>();
		// Findings groups are listed in HashMap order, not registration order.
		findingDescriptorsByFindingGroup.forEach((findingGroupName, finding) -> {
			if (finding.isActive()) {
				names.add(findingGroupName);
			}
		});
		return names;
	}

	/**
	 * Reads the TSV file with the check mappings and creates finding types for each
	 * check entry in the internal field {@link #findingDescriptorsByFindingGroup}.
	 */
	private void readMappingsAndDescriptions(String mappingsFilePath, @Nullable String optionsFilePath,
			String descriptionPath) throws ProjectConfigurationException {
		Resource mappingsFile = Resource.of(getClass(), mappingsFilePath);
		Map<String, CheckMapping> mappingMap = CheckMapping.readMappingsFromTsv(mappingsFile);
		Multimap<String, ToolCheckOption> optionsMap = readOptions(optionsFilePath);

		for (String rule : mappingMap.keySet()) {
			CheckMapping mapping = mappingMap.get(rule);
			// Mappings without a default enablement are skipped entirely and produce no finding.
			if (mapping.defaultEnablement != null) {
				// Validation runs against the entries gathered so far, before this group is added,
				// so conflicting categories for one group are caught on the second mapping.
				CheckMapping.validateGroupToCategoryMapping(mapping.group, mapping.category, groupToQualityIndicator);

				groupToQualityIndicator.put(mapping.group, mapping.category);
				createFindingType(mapping.checkId, mapping.readableCheckName,
						getDescription(rule, descriptionPath), mapping.group, mapping.defaultEnablement,
						optionsMap.get(mapping.checkId));
			}
		}

	}

	/**
	 * Reads the options from the TSV file. It is optional for subclasses to provide
	 * options. If a subclass doesn't provide an options mapping, an empty map is
	 * returned. If provided, we assume that all user-visible options are specified
	 * in the file, so exactly the options from the file are returned.
	 */
	protected Multimap<String, ToolCheckOption> readOptions(String optionsFilePath) {
		Multimap<String, ToolCheckOption> optionsMap = ArrayListMultimap.create();
		if (optionsFilePath != null) {
			Resource optionsFile = Resource.of(getClass(), optionsFilePath);
			// The freshly created empty multimap is replaced by the one read from the file.
			optionsMap = ToolCheckOptionTSVUtils.readToolOptionsFromTsvByFullID(optionsFile);
		}
		return optionsMap;
	}

	/**
	 * Creates a finding type which is then used by
	 * {@link #registerFinding(FindingDescriptor, String, String)} to register the
	 * finding.
	 */
	protected void createFindingType(String ruleId, String readableCheckName, String description, String group,
			EFindingEnablement defaultEnablement, Collection<ToolCheckOption> options)
			throws ProjectConfigurationException {

		FindingDescriptor finding = new FindingDescriptor(ruleId, readableCheckName, tool,
				determineLanguages(ruleId), defaultEnablement, description);

		List<ConfigOptionDescriptorBase> checkOptions = loadCheckOptions(options);
		for (ConfigOptionDescriptorBase checkOption : checkOptions) {
			finding.addReferencedOption(checkOption);
		}

		// The rule ID doubles as the findings group name, so each rule gets its own findings
		// group.
		registerFinding(finding, group, ruleId);
	}

	/**
	 * Converts the {@link ToolCheckOption} into a
	 * {@link ConfigOptionDescriptorBase}. Additionally sets the default value of the
	 * check option
	 */
	private List<ConfigOptionDescriptorBase> loadCheckOptions(Collection<ToolCheckOption> toolCheckOptions)
			throws ProjectConfigurationException {
		List<ConfigOptionDescriptorBase> checkOptions = new ArrayList<>();

		for (ToolCheckOption option : toolCheckOptions) {
			ConfigOptionDescriptorBase checkOption;
			switch (option.type) {
			case MULTILINE_STRING:
			case STRING:
				// MULTILINE_STRING and STRING share one descriptor type and differ only in this
				// flag.
				boolean multiLine = option.type == EToolCheckOptionType.MULTILINE_STRING;
				checkOption = new StringOptionDescriptor(option.getReadableName(), option.getDescription(), multiLine,
						new ExternalToolCheckOptionDescriptor(valueByOptionsId, option.fullQualifiedID, option.type));
				break;
			case BOOLEAN:
				checkOption = new BooleanOptionDescriptor(option.getReadableName(), option.getDescription(),
						new ExternalToolCheckOptionDescriptor(valueByOptionsId, option.fullQualifiedID, option.type));
				break;
			case INTEGER:
				checkOption = new NumberOptionDescriptor(option.getReadableName(), option.getDescription(),
						new ExternalToolCheckOptionDescriptor(valueByOptionsId, option.fullQualifiedID, option.type),
						Integer::valueOf);
				break;
			case STRING_LIST:
				checkOption = new StringListOptionDescriptor(option.getReadableName(), option.getDescription(),
						/* multiLine */ true,
						new ExternalToolCheckOptionDescriptor(valueByOptionsId, option.fullQualifiedID, option.type));
				break;
			default:
				CCSMAssert.fail("Unknown check option type " + option.type + " for option " + option.optionId
						+ " of check " + option.checkId);
				// If the assertion does not throw, the unknown option is skipped and never
				// registered.
				continue;
			}

			// Sets current and default value together, so a new configuration starts at the file's
			// default.
			checkOption.setValueAndDefaultValue(option.defaultValue);
			checkOptions.add(checkOption);
			// The option is registered both on the finding and on this configuration.
			addOption(checkOption);
		}

		return checkOptions;
	}

	/**
	 * Returns the content of the description file
	 */
	protected String getDescription(String ruleId, String descriptionPath) {
		Optional<Resource> descriptionFile = Resource.asOptional(getClass(),
				descriptionPath + "/" + getDescriptionFileName(ruleId));
		if (descriptionFile.isEmpty()) {
			logMissingDescription(ruleId);
			// A missing description file is logged but does not fail configuration; the finding
			// gets an empty description.
			return "";
		}
		return descriptionFile.get().getContent();
	}

	/** Returns the description file name for the given check. */
	protected String getDescriptionFileName(String ruleId) {
		return ruleId + ".md";
	}

	/** Logs that no description file could be found. */
	private void logMissingDescription(String ruleId) {
		LogManager.getLogger()
				.error("No description file found for rule " + ruleId + " from tool " + tool.getReadableName() + ".");
	}

	/**
	 * Determines the languages supported by the given check.
	 */
	protected Set<ELanguage> determineLanguages(String checkId) {
		// By default every check is treated as applying to all languages the tool supports.
		return tool.getSupportedLanguages();
		// Implement this for tools that can report findings on file types other than
		// the code files of supported languages also
	}
}
