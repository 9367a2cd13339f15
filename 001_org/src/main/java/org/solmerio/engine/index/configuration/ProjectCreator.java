package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;

/**
 * Class that creates a project in a scheduler context. The process is as follows:
 * 
 * <ol>
 * <li>Create connectors as per configuration.
 * <li>Initialize and configure analyses in a project creation proxy.
 * <li>Create the project by executing the project creation proxy.
 * <li>Write the project configuration and the connector configuration.
 * </ol>
 */
public class ProjectCreator {

	/** The root storage system to use. */
	private final PartitionedStorageSystem rootStorageSystem;

	/** Used for loading build specifications. */
	private final SpecificationLoader specificationLoader;

	/** Template used for instantiating analyses. */
	private ConfigurationTemplate template;

	/** Profile specification. */
	private AnalysisProfile profile;

	/** Proxy for creating project. */
	private ProjectCreationProxy proxy;

	/**
	 * The set of all configuration items whose options have been adjusted. This is
	 * necessary so boolean options not referenced in the profile can be correctly
	 * set to false.
	 */
	private final Set<ConfigurationItemBase> adjustedConfigurationItems = new IdentityHashSet<>();

	/** List of modifiers for project initialization instances. */
	private final List<ProjectConfigurationModifierBase> configurationModifiers = new ArrayList<>();

	/** Constructor. */
	public ProjectCreator(PartitionedStorageSystem rootStorageSystem,
			SpecificationLoader specificationLoader) {
		this.rootStorageSystem = rootStorageSystem;
		this.specificationLoader = specificationLoader;
	}

	/**
	 * Creates a new project from the given configuration. The configuration must be
	 * complete and is stored.
	 */
	public void createProject(ProjectConfiguration projectConfiguration)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {

		// Fails before anything is written, so a rejected name, id or alias leaves no project
		// partition or scheduler entry behind.
		ProjectCreationUtils.checkProjectNameAndIdAndAlias(rootStorageSystem, projectConfiguration);
		profile = ProjectCreationUtils.determineAnalysisProfile(rootStorageSystem,
				projectConfiguration);

		// instantiate template and configure connectors and analyses
		template = ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(),
				profile.getTools());
		proxy = new ProjectCreationProxy(projectConfiguration.getId());
		proxy.setFullName(projectConfiguration.getName());
		proxy.setAlias(projectConfiguration.getAlias());

		ServerOptionIndex serverOptionIndex = IndexUtils
				.openServerOptionIndex(IndexUtils.getGlobalPartition(rootStorageSystem));
		List<ConnectorDescriptorBase> connectors = createConnectors(
				projectConfiguration.getConnectors(), serverOptionIndex,
				projectConfiguration.getId());
		// Connectors are configured on the proxy first, then analyses; quality indicator options
		// and modifiers are applied only after all analyses have been added.
		createAnalyses(serverOptionIndex);

		applyQualityIndicatorOptions();

		// Modifiers are gathered while analyses are created and applied only here, after every
		// analysis and indicator option has configured the proxy.
		applyConfigurationModifiers();

		// create project in scheduler and initialize stores
		proxy.checkConsistency(specificationLoader,
				IndexUtils.getGlobalPartition(rootStorageSystem));
		// The consistency check runs before the project is created, so an inconsistent setup
		// throws without touching the storage.
		proxy.createProject(rootStorageSystem);

		// Persist the embedded profile as part of the project configuration.
		projectConfiguration.setEmbeddedProfile(profile);
		// Written only after the project exists in storage, so the stored configuration includes
		// the embedded profile actually used.
		writeProjectConfiguration(projectConfiguration);

		// Now persist the connector configurations
		IStorageSystem projectPartition = rootStorageSystem
				.getPartition(projectConfiguration.getId());
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				projectPartition);
		// Connector data goes into the project partition created above; a failure here comes after
		// the project and its configuration are already stored.
		for (ConnectorDescriptorBase connector : connectors) {
			connector.storeConfigurationData(projectStorageSystem);
		}

		// Let scheduler reload
		WorkerIndex workerIndex = (WorkerIndex) IndexUtils.getGlobalPartition(rootStorageSystem)
				.openIndex("worker", WorkerIndex.class, null);
		// The scheduler picks up the new project only on reload, so this is the last step.
		workerIndex.setSchedulerCommand(ESchedulerCommand.RELOAD);

	}

	/** Applies all collected configuration modifiers to the proxy we are building up. */
	private void applyConfigurationModifiers() {
		for (ProjectConfigurationModifierBase modifier : configurationModifiers) {
			proxy.applyModifier(modifier);
		}
	}

	/**
	 * Creates the connectors initializes them (at least configure their properties)
	 * and configures them in the project creation context. Returns list of connector
	 * services for later initialization.
	 */
	private List<ConnectorDescriptorBase> createConnectors(List<ConnectorConfiguration> connectors,
			ServerOptionIndex serverOptionIndex, String projectId)
			throws ProjectConfigurationException {
		List<ConnectorDescriptorBase> result = new ArrayList<>();

		Set<String> identifiers = new HashSet<>();
		for (ConnectorConfiguration connector : connectors) {
			String identifier = connector.getIdentifier();
			// Connectors without an identifier are never compared, so several null identifiers are
			// accepted; only repeated non-null identifiers fail.
			if (identifier != null && !identifiers.add(identifier)) {
				throw new ProjectConfigurationException(
						"Duplicate identifier in connectors: " + identifier);
			}

			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils
					.loadAndValidateConnector(connector, serverOptionIndex, projectId);
			// Each connector configures the shared proxy in list order, before any analysis does.
			connectorDescriptor.configureProject(proxy);

			result.add(connectorDescriptor);
		}

		return result;
	}

	/**
	 * Creates the analysis configurations based on the profile definition and
	 * activates them.
	 */
	private void createAnalyses(ServerOptionIndex serverOptionIndex)
			throws ProjectConfigurationException {
		// Identity-based set: configurations are collected by instance, so two equal-looking
		// configurations from the template both stay selected.
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();
		applyGlobalOptions(selectedConfigurations);
		applyQualityIndicators(selectedConfigurations);

		// The template expands the selected set into the list actually executed, which may include
		// configurations not chosen directly.
		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);

		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// Must run before init and configureProject so that the project is configured with
			// every unreferenced boolean option, metric and finding already switched off.
			disableUnchangedConfigItems(configuration);

			configuration.init(serverOptionIndex);
			configuration.configureProject(proxy);

			ProjectConfigurationModifierBase modifier = configuration
					.provideConfigurationModifier();
			if (modifier != null) {
				configurationModifiers.add(modifier);
			}
		}
	}

	/**
	 * Disables all unadjusted boolean options, metrics and findings in the given
	 * configuration.
	 */
	private void disableUnchangedConfigItems(AnalysisConfigurationBase configuration)
			throws ProjectConfigurationException {
		for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
			if (option instanceof BooleanOptionDescriptor
					&& !adjustedConfigurationItems.contains(option)) {
				option.setValue(Boolean.toString(false));
			}
		}

		for (MetricDescriptor metric : configuration.getProvidedMetrics()) {
			if (!adjustedConfigurationItems.contains(metric)) {
				metric.setValue(Boolean.toString(false));
			}
		}

		for (FindingDescriptor finding : configuration.getProvidedFindings()) {
			if (!adjustedConfigurationItems.contains(finding)) {
				// Findings are switched off by enablement name rather than a boolean string.
				finding.setValue(EFindingEnablement.OFF.name());
			}
		}
	}

	/** Applies the global options. */
	private void applyGlobalOptions(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (String optionName : profile.getOptionNames()) {
			ConfigOptionDescriptorBase globalOption = template.getGlobalOption(optionName);
			if (globalOption == null) {
				throw new ProjectConfigurationException("Unknown global option " + optionName);
			}

			// Recorded before the value is set, so disableUnchangedConfigItems leaves this option
			// as given in the profile.
			adjustedConfigurationItems.add(globalOption);
			globalOption.setValue(profile.getOptionValue(optionName));
			// The cast below relies on every global option belonging to an analysis configuration.
			CCSMAssert.isInstanceOf(globalOption.getConfiguration(),
					AnalysisConfigurationBase.class);
			selectedConfigurations.add((AnalysisConfigurationBase) globalOption.getConfiguration());
		}
	}

	/** Applies all quality indicators. */
	private void applyQualityIndicators(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			// An indicator with no groups would select no analyses, so it is rejected outright.
			if (indicator.getGroups().isEmpty()) {
				throw new ProjectConfigurationException(
						"No analysis groups defined for quality indicator " + indicator.getName());
			}

			addQualityIndicator(indicator, selectedConfigurations);
		}
	}

	/** Adds a quality indicator by collecting analysis groups. */
	private void addQualityIndicator(QualityIndicator indicator,
			Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (AnalysisGroup group : indicator.getGroups()) {
			AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
			addGroup(group, groupDescriptor, indicator, selectedConfigurations);
		}
	}

	/** Adds a given group to the currently selected configurations. */
	private void addGroup(AnalysisGroup group, AnalysisGroupDescriptor groupDescriptor,
			QualityIndicator indicator, Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		if (groupDescriptor == null) {
			throw new ProjectConfigurationException("Unknown fragment " + group.getName()
					+ " for indicator " + indicator.getName());
		}

		for (String optionName : group.getOptionNames()) {
			ConfigurationItemBase configItem = groupDescriptor.getConfigurationItem(optionName);
			if (configItem == null) {
				throw new ProjectConfigurationException(
						"Unknown configuration item '" + optionName + "' for group '"
								+ group.getName() + "' in indicator " + indicator.getName());
			}

			// if this is a finding group we need to set the mapping
			if (configItem instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor) configItem;
				// Ties the finding to this indicator and group; if several groups list the same
				// finding, the last one processed wins.
				findingDescriptor.setMappedCategoryAndGroup(indicator.getName(), group.getName());
			}

			adjustedConfigurationItems.add(configItem);
			configItem.setValue(group.getOptionValue(optionName));
		}

		// Only configurations referenced for the profile's tools are selected from this group.
		selectedConfigurations.addAll(groupDescriptor.getReferencedConfigurations(profile.getTools()));
	}

	/**
	 * Applies all quality indicator options specified in the quality indicators.
	 * During this process we need to disable all boolean options not specified
	 * explicitly.
	 */
	private void applyQualityIndicatorOptions() throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			applyQualityIndicatorOptions(indicator);
		}
	}

	/**
	 * Applies quality indicator options for a single indicator. Boolean options
	 * not set by the indicator are disabled.
	 */
	private void applyQualityIndicatorOptions(QualityIndicator indicator)
			throws ProjectConfigurationException {

		// Fresh sets per indicator: each indicator resets booleans based only on its own options.
		Set<ConfigOptionDescriptorBase> changedIndicatorOptions = new IdentityHashSet<>();
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();
		setQualityIndicatorOptions(indicator, changedIndicatorOptions, selectedConfigurations);
		// An indicator without options selects nothing, so no analysis is touched and no option is
		// reset.
		if (selectedConfigurations.isEmpty()) {
			// nothing to do
			return;
		}

		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);

		// Boolean options in these configurations that this indicator does not set are forced to
		// false before its options are applied, so settings from another indicator do not carry
		// over.
		disableUnchangedQualityIndiatorOptions(changedIndicatorOptions, executedConfigurations);

		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			configuration.applyQualityIndicatorOptions(indicator.getName(), proxy);
		}
	}

	/**
	 * Sets all options for a single indicator.
	 * 
	 * @param changedIndicatorOptions
	 *            collects the changed options
	 * @param selectedConfigurations
	 *            the configurations containing the changed options
	 * 
	 * @throws ProjectConfigurationException
	 *             if an option is unknown
	 */
	private void setQualityIndicatorOptions(QualityIndicator indicator,
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (String option : indicator.getOptionNames()) {
			ConfigOptionDescriptorBase optionDescriptor = template.getQualityIndicatorOption(option);
			if (optionDescriptor == null) {
				throw new ProjectConfigurationException(
						"Unknown quality indicator option '" + option + "' in indicator "
								+ indicator.getName());
			}

			changedIndicatorOptions.add(optionDescriptor);
			optionDescriptor.setValue(indicator.getOptionValue(option));
			// Unchecked cast; assumes every indicator option belongs to an analysis configuration.
			selectedConfigurations.add((AnalysisConfigurationBase) optionDescriptor
					.getConfiguration());
		}
	}

	/**
	 * Disables all boolean options that have not been adjusted in the given
	 * executed configurations.
	 * 
	 * @param changedIndicatorOptions
	 *            set of changed options
	 * @param executedConfigurations
	 *            list of configurations to disable options for
	 */
	private static void disableUnchangedQualityIndiatorOptions(
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			List<AnalysisConfigurationBase> executedConfigurations)
			throws ProjectConfigurationException {
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
				if (option instanceof BooleanOptionDescriptor
						&& !changedIndicatorOptions.contains(option)) {
					option.setValue(Boolean.toString(false));
				}
			}
		}
	}

	/** Write the configuration data for this project. */
	public void writeProjectConfiguration(ProjectConfiguration projectConfiguration)
			throws StorageException {
		IStorageSystem projectPartition = rootStorageSystem
				.getPartition(projectConfiguration.getId());
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				projectPartition);
		// The project configuration is stored in the "_meta" index, which ReanalyzeProjectTrigger
		// keeps when it clears the project.
		MetaIndex projectMetaIndex = (MetaIndex) projectStorageSystem
				.openIndex("_meta", MetaIndex.class, null);
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}
}
