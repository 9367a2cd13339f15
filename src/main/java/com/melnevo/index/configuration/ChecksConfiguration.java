/*
 * Reads every check in the check framework registry once, at construction, and turns it into
 * finding descriptors, option descriptors and a list of required extraction phases per check.
 * Findings are stored under a key that joins category and group names with a separator. That key
 * is split back apart whenever a check identifier or group name is needed. configureProject
 * gathers the checks whose enablement is not OFF and the union of their phases, then creates
 * indexes and triggers. registerQualityIndicators lazily builds group descriptors for findings in
 * active languages and attaches them to the template.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.check.CheckOptionDescriptor;
import com.melnevo.index.check.CheckOptionDescriptorRegistry;
import com.melnevo.index.check.CheckPhaseInverter;
import com.melnevo.index.check.CheckPhaseProcessor;
import com.melnevo.index.check.CheckPhaseResultIndex;
import com.melnevo.index.check.CheckProcessor;
import com.melnevo.index.check.InvertedCheckPhaseResultIndex;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.option.CheckOptionWrapper;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** Analysis configuration for the checks of the check framework. */
public class ChecksConfiguration extends AnalysisConfigurationBase {

    /**
     * Joins category and group into one key, e.g. category "A" and group "B" give "A#-#B". split
     * treats it as a regular expression, but it contains no metacharacters, so it matches
     * literally.
     */
    private static final String CATEGORY_GROUP_SEPARATOR = "#-#";

    /**
     * Findings under their combined category/group key. It is filled only in the constructor and
     * read by both configureProject and registerQualityIndicators.
     */
    private final ListMap<String, FindingDescriptor> findingDescriptors = new ListMap<>();
    /**
     * Filled lazily by getGroup and never cleared, so repeated calls to registerQualityIndicators
     * reuse and add to the same group objects.
     */
    private final Map<String, AnalysisGroupDescriptor> groupDescriptors = new HashMap<>();

    /**
     * Option descriptors per check identifier. addOptionsToGroup reads them back using the
     * identifier rebuilt from category, group and finding name.
     */
    private final ListMap<String, ConfigOptionDescriptorBase> configOptionDescriptors = new ListMap<>();
    /**
     * Holds the options of every check, enabled or not, and is serialized into the option store
     * handed to the checks trigger.
     */
    private final CheckOptionDescriptorRegistry checkOptionDescriptors = new CheckOptionDescriptorRegistry();

    /**
     * Phases each check needs before it can run. configureProject unions these over the enabled
     * checks only.
     */
    private final ListMap<String, Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhasesByCheckIdentifier = new ListMap<>();

    public ChecksConfiguration() {
        // Checks added to the registry after construction are not seen by this instance.
        createFindingDescriptors();
    }

    private void createFindingDescriptors() {
        for (CheckInfo checkInfo : CheckRegistry.getInstance().getChecksInfos()) {
            FindingDescriptor descriptor = new FindingDescriptor(checkInfo.getName(), EAnalysisTool.MELNEVO, checkInfo.getSupportedLanguages(), checkInfo.getDefaultEnablement(), checkInfo.getDescription());
            registerFinding(descriptor, checkInfo.getCategoryName(), checkInfo.getGroupName());

            // configureProject later rebuilds this same identifier from the split key and the
            // finding name, so the phase lookup there matches this entry.
            String identifier = CheckUtils.buildIdentifier(checkInfo.getCategoryName(), checkInfo.getGroupName(), descriptor.getName());
            // A check with no required phases adds nothing, and getCollectionOrEmpty later returns
            // an empty list for it.
            requiredPhasesByCheckIdentifier.addAll(identifier, checkInfo.getRequiredPhases());
            createOptionDescriptorsForCheck(checkInfo);
        }
    }

    private void registerFinding(FindingDescriptor finding, String categoryName, String groupName) {
        // Registers with the base configuration and also keeps the finding under the combined key,
        // so category and group can be recovered from it later.
        addFindingDescriptor(finding);
        findingDescriptors.add(buildCategoryAndGroupName(categoryName, groupName), finding);
    }

    /** Create option descriptors for a given check. */
    private void createOptionDescriptorsForCheck(CheckInfo checkInfo) {
        for (CheckOptionWrapper<?> option : checkInfo.getOptions().values()) {
            String identifier = checkInfo.getIdentifier();
            // Each option is added to the registry, and the returned descriptor is wrapped for the
            // generic configuration layer.
            CheckOptionDescriptor<?> checkOptionDescriptor = checkOptionDescriptors.addFromOption(identifier, option);

            // Register the wrapped config options in configOptionDescriptors.
            ConfigOptionDescriptorBase configOptionDescriptor = checkOptionDescriptor
                    .wrapIntoConfigOptionDescriptor();
            configOptionDescriptors.add(identifier, configOptionDescriptor);
            // Makes the option known to the base configuration, in addition to the per-check map
            // used when building groups.
            addOption(configOptionDescriptor);
        }
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

        List<String> enabledChecks = new ArrayList<>();
        // A set, so a phase needed by several enabled checks is scheduled only once.
        Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases = new HashSet<>();

        for (String categoryAndGroupName : findingDescriptors.getKeys()) {
            for (FindingDescriptor finding : findingDescriptors.getCollection(categoryAndGroupName)) {
                // Any enablement other than OFF counts as enabled.
                if (finding.getEnablement() != EFindingEnablement.OFF) {
                    String identifier = CheckUtils.buildIdentifier(extractCategory(categoryAndGroupName), extractGroup(categoryAndGroupName), finding.getName());
                    enabledChecks.add(identifier);
                    requiredPhases.addAll(requiredPhasesByCheckIdentifier.getCollectionOrEmpty(identifier));

                    // we use a constant code anomalies category name for the findings
                    proxy.addFindingsSchemaEntry("Code Anomalies", finding.getName(), finding);
                }
            }
        }

        // Both indexes are created before the triggers that use them, even when no phases are
        // required.
        proxy.createProjectIndex(CheckPhaseResultIndex.class);
        proxy.createProjectIndex(InvertedCheckPhaseResultIndex.class);
        createTriggers(proxy, enabledChecks, requiredPhases);
    }

    /**
     * Creates the {@link CheckProcessor} and {@link CheckPhaseProcessor}.
     * Depending on enabled checks, only those will be executed.
     */
    private void createTriggers(ProjectCreationProxy proxy, List<String> enabledChecks,
                                Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases)
            throws ProjectConfigurationException {

        // Option values are sent as XML text because block parameters carry strings.
        String serializedOptionStore = checkOptionDescriptors.createOptionStore().serializeAsXml();

        TriggerBuilder checksTrigger = new TriggerBuilder(CheckProcessor.class, ETriggerConcurrency.PARALLEL);
        checksTrigger.addBlockParameter("options.value", serializedOptionStore);
        // Adds one parameter value per enabled check. If none is enabled, the list is empty but
        // the trigger is still created.
        checksTrigger.addBlockParameters("enabled-checks.identifier", enabledChecks);

        proxy.createTrigger(checksTrigger);

        // The phase processor and inverter are only created when at least one enabled check needs
        // a phase.
        if (!requiredPhases.isEmpty()) {
            // create phase processor
            TriggerBuilder phaseProcessor = new TriggerBuilder(CheckPhaseProcessor.class, ETriggerConcurrency.PARALLEL);
            // Phases are passed by fully qualified class name.
            phaseProcessor.addBlockParameters("phase.name", CollectionUtils.map(requiredPhases, Class::getName));
            proxy.createTrigger(phaseProcessor);

            // create phase inverter
            proxy.createTrigger(new TriggerBuilder(CheckPhaseInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED)
                    .setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
        }
    }

    /**
     * Adds the configuration options for the given check to the passed group.
     */
    private void addOptionsToGroup(AnalysisGroupDescriptor groupDescriptor, String checkIdentifier) {
        List<ConfigOptionDescriptorBase> checkOptionDescriptors = configOptionDescriptors.getCollection(checkIdentifier);
        // getCollection can yield nothing for a check without options, and emptyIfNull makes that
        // a no-op.
        for (ConfigOptionDescriptorBase optionDescriptor : CollectionUtils.emptyIfNull(checkOptionDescriptors)) {
            groupDescriptor.add(optionDescriptor);
        }
    }

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
        for (String categoryAndGroupName : findingDescriptors.getKeys()) {

            for (FindingDescriptor finding : findingDescriptors.getCollection(categoryAndGroupName)) {

                // only register findings for active languages
                if (CollectionUtils.intersectionSet(finding.getLanguages(), languages).isEmpty()) {
                    continue;
                }

                AnalysisGroupDescriptor group = getGroup(categoryAndGroupName);
                group.add(finding);

                String checkName = CheckUtils.buildIdentifier(extractCategory(categoryAndGroupName), extractGroup(categoryAndGroupName), finding.getName());
                addOptionsToGroup(group, checkName);
            }
        }

        // When no finding matched the active languages, nothing is registered with the template.
        if (groupDescriptors.isEmpty()) {
            return;
        }

        // now register our categories and groups with the given configuration template
        for (Map.Entry<String, AnalysisGroupDescriptor> entry : groupDescriptors.entrySet()) {
            // Groups from the same category share one quality indicator template.
            QualityIndicatorTemplate qualityIndicator = template.getOrCreateQualityIndicatorTemplate(extractCategory(entry.getKey()));

            AnalysisGroupDescriptor group = entry.getValue();
            template.registerAnalysisGroup(group);
            // Every group is registered, but only active groups are attached to their indicator.
            if (group.isActive()) {
                qualityIndicator.addGroup(group);
            }
        }
    }

	/**
     * Retrieve (and create, if necessary) the {@link AnalysisGroupDescriptor} for
	 * the given category and group names.
	 */
    private AnalysisGroupDescriptor getGroup(String groupAndCategoryName) {
        AnalysisGroupDescriptor group = groupDescriptors.get(groupAndCategoryName);
		if (group == null) {
            // The descriptor is named after the group part alone but stored under the full key, so
            // equal group names in different categories stay separate.
            group = new AnalysisGroupDescriptor(extractGroup(groupAndCategoryName));
            groupDescriptors.put(groupAndCategoryName, group);
		}
		return group;
	}
	
    private static String buildCategoryAndGroupName(String categoryName, String groupName) {
        return categoryName + CATEGORY_GROUP_SEPARATOR + groupName;
    }

    private static String extractGroup(String categoryAndGroupName) {
        // The limit of 2 splits only at the first separator, e.g. "A#-#B" gives ["A", "B"] and
        // index 1 is "B".
        return categoryAndGroupName.split(CATEGORY_GROUP_SEPARATOR, 2)[1];
	}
	
    private static String extractCategory(String categoryAndGroupName) {
        // Index 0 is the category part, e.g. "A" for "A#-#B".
        return categoryAndGroupName.split(CATEGORY_GROUP_SEPARATOR, 2)[0];
	}
}
