package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Creates/writes {@link ProjectConfiguration}s.
 */
public class ProjectCreator {

	/** The configuration storage system. */
	private final IStorageSystemProvider rootStorageSystemProvider;
	/** The message broker to use. */
	private final IMessageBroker messageBroker;
	/** Specificaiton loader for creating new exectuables. */
	private final SpecificationLoader specificationLoader;
	/** The username. */
	private final Optional<String> username;
	/**
	 * Declares the reason why the initialization of an analysis configuration is
	 * performed.
	 */
	private final ConfigurationInitializationContext.EInitializationReason initializationReason;

	/** The selected configuration template. */
	private ConfigurationTemplate template;
	/** The analysis profile used for the project. */
	private AnalysisProfile profile;

	/** Proxy object. */
	private ProjectCreationProxy proxy;

	/** List of changed analysis configuration item */
	private final Set<ConfigurationItemBase> adjustedConfigurationItems = new IdentityHashSet<>();

	/** List of project configuration modifiers. */
	private final List<ProjectConfigurationModifierBase> configurationModifiers = new ArrayList<>();

	/** Constructor. */
	public ProjectCreator(IStorageSystemProvider rootStorageSystemProvider, IMessageBroker messageBroker,
			SpecificationLoader specificationLoader, Optional<String> username,
			ConfigurationInitializationContext.EInitializationReason initializationReason) {
		this.rootStorageSystemProvider = rootStorageSystemProvider;
		this.messageBroker = messageBroker;
		this.specificationLoader = specificationLoader;
		this.username = username;
		this.initializationReason = initializationReason;
	}

	/**
	 * Stores the given project configuration into the {@link MetaIndex}. Validates
	 * the project configuration (by checking all the connector configurations) and
	 * reloads the triggers after the configuration is stored persistently.
	 */
	public void createProject(ProjectConfiguration projectConfiguration)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		// By default the project is validated and the scheduler reloads its triggers.
		createProject(projectConfiguration, true, true);
	}

	/**
	 * Stores the given project configuration into the {@link MetaIndex}. If
	 * validateProject is true, validates the project configuration (by checking
	 * all the connector configurations). If reloadTriggers is true, reloads the
	 * triggers after the configuration is stored persistently.
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validateProject, boolean reloadTriggers)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		// A new project must not exist yet, so its name, id and alias are checked.
		createOrUpdateProject(projectConfiguration, false, validateProject, reloadTriggers);
	}

	/**
	 * {@link #createProject(ProjectConfiguration)} or
	 * {@link #refreshProject(ProjectConfiguration, boolean)}. The difference here
	 * is that the latter case expects the projects to already exist.
	 */
	private void createOrUpdateProject(ProjectConfiguration projectConfiguration, boolean assumeExisting,
			boolean validateProject, boolean reloadTriggers)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		if (!assumeExisting) {
			// Skipped on refresh, because the project being refreshed already holds its own name,
			// id and alias.
			ProjectConfigurationUtils.checkProjectNameAndIdAndAlias(rootStorageSystemProvider, projectConfiguration);
		}
		// The profile, template and proxy are kept in fields because the helper methods below read
		// them instead of taking them as parameters.
		profile = ProjectConfigurationUtils.determineAnalysisProfile(rootStorageSystemProvider,
				projectConfiguration);
		template = ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(), profile.getTools(),
				IndexUtils.getGlobalStorageSystemFromProvider(rootStorageSystemProvider));
		proxy = new ProjectCreationProxy(projectConfiguration.getId(), profile.getLanguages());
		proxy.setFullName(projectConfiguration.getName());
		proxy.setAlias(projectConfiguration.getAlias());
		proxy.setDescription(projectConfiguration.getDescription());

		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		List<ConnectorDescriptorBase> connectors = createConnectors(projectConfiguration.getConnectors(),
				new ConfigurationInitializationContext(username, globalStorageSystem,
						globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null),
						initializationReason),
				projectConfiguration.getId(), validateProject);
		// Must run before applyQualityIndicatorOptions. This step turns off every boolean option,
		// metric and finding the profile did not touch, and it collects the modifiers that line
		// 148 applies only after both steps.
		createAnalyses(globalStorageSystem);
		applyQualityIndicatorOptions();

		applyConfigurationModifiers();

		// Runs before anything is persisted, so a failing check leaves storage unchanged.
		proxy.checkConsistency(specificationLoader, globalStorageSystem);

		proxy.createProject(rootStorageSystemProvider, assumeExisting);

		// store the embedded profile which we constructed based on the fragments and
		// options and tools
		projectConfiguration.setEmbeddedProfile(profile);

		// write project configuration before storing connector data
		writeProjectConfiguration(projectConfiguration);

		// Connector data goes into the project's own partition, which is opened again here after
		// the configuration has been written.
		IStorageSystem projectPartition = rootStorageSystemProvider.openStorageSystem(projectConfiguration.getId());
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);
		for (ConnectorDescriptorBase connector : connectors) {
			connector.storeConfigurationData(projectStorageSystem);
		}
		setDefaultBranchName(connectors, projectStorageSystem);

		// Runs last, so the scheduler reloads only after configuration and connector data are
		// stored.
		if (reloadTriggers) {
			reloadTriggers();
		}
	}

	/**
	 * Sets the default branch of the new project from the repository connectors,
	 * falling back to "default" if no connector provides one.
	 */
	private static void setDefaultBranchName(List<ConnectorDescriptorBase> connectors,
			SchemaAwareStorageSystem projectStorageSystem) throws ProjectConfigurationException, StorageException {

		// We accumulate the success of setting the default branch for each connector
		boolean defaultBranchWasSet = false;
		for (ConnectorDescriptorBase connector : connectors) {
			// The call stays left of the || so that it runs for every connector; swapping the
			// operands would skip the remaining repository connectors once one has succeeded,
			// leaving their commit trees without a default branch.
			defaultBranchWasSet = setDefaultBranchName(projectStorageSystem, connector) || defaultBranchWasSet;
		}

		if (!defaultBranchWasSet) {
			// Reached only when no connector is a repository connector, so every project ends up
			// with some default branch name.
			projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).setDefaultBranchName("default");
		}
	}

	/**
	 * Tries to set the default branch name of the given connector and returns true
	 * if that's possible.
	 */
	private static boolean setDefaultBranchName(SchemaAwareStorageSystem projectStorageSystem,
			ConnectorDescriptorBase connector) throws ProjectConfigurationException {
		// Non-repository connectors have no branches and report that they did not set a default
		// branch.
		if (!(connector instanceof RepositoryConnectorDescriptorBase)) {
			return false;
		}
		RepositoryConnectorDescriptorBase repositoryConnector = (RepositoryConnectorDescriptorBase) connector;

		SimpleLogger logger = new SimpleLogger();
		try {
			StringTransformation branchTransformation = repositoryConnector.getBranchTransformation();
			BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(logger,
					branchTransformation,
					projectStorageSystem.openProjectIndex(CommitTreeIndex.class,
							repositoryConnector.getCommitTreeName(), null));

			// The facade applies the connector's branch transformation.
			branchRenamingFacade.setDefaultBranchName(repositoryConnector.getDefaultBranchName());
			branchRenamingFacade.persist();

			// The name is read back from the facade so the stored default branch is the
			// transformed one, the same form compared in ensureUniqueDefaultBranch.
			projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
					.setDefaultBranchName(branchRenamingFacade.getDefaultBranchName());
			return true;
		} catch (SolmeRioException e) {
			// Wrapped so callers deal only with ProjectConfigurationException; the cause is kept.
			throw new ProjectConfigurationException("Error when trying to set the default branch name: " + e.getMessage(),
					e);
		}

	}

	/**
	 * Like {@link #createProject(ProjectConfiguration)}, but assumes that the
	 * project configuration already exists.
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration, boolean reloadTriggers)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// A refresh always validates the connectors; only the trigger reload is optional.
		createOrUpdateProject(projectConfiguration, true, true, reloadTriggers);
	}

	/** Sends a reload command to the scheduler. */
	private void reloadTriggers() {
		SchedulerCommunicator.sendSchedulerCommand(messageBroker, ESchedulerCommand.RELOAD);
	}

	/**
	 * Applies the options for all collected configuration modifiers to the
	 * configuration proxy.
	 */
	private void applyConfigurationModifiers() {
		for (ProjectConfigurationModifierBase modifier : configurationModifiers) {
			// Modifiers are applied in the order their configurations were executed.
			proxy.applyModifier(modifier);
		}
	}

	/** Creates the connectors for the given configurations. */
	private List<ConnectorDescriptorBase> createConnectors(List<ConnectorConfiguration> connectors,
			ConfigurationInitializationContext context, String projectId, boolean validateProject)
			throws ProjectConfigurationException {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		Set<String> defaultBranches = new HashSet<>();
		Set<String> identifiers = new HashSet<>();
		for (ConnectorConfiguration connector : connectors) {

			String identifier = connector.getIdentifier();
			// Connectors without an identifier skip the duplicate check, so any number of them may
			// have a null identifier.
			if (identifier != null && !identifiers.add(identifier)) {
				throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
			}

			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connector, context, projectId);
			addDefaultBranch(connectorDescriptor, defaultBranches);

			// Without validation a connector is still loaded and still configures the project.
			if (validateProject) {
				ConnectorUtils.validateConnector(connectorDescriptor);
			}

			// Needs the proxy, so the proxy must be built before createConnectors is called.
			connectorDescriptor.configureProject(proxy);
			result.add(connectorDescriptor);
		}
		// Checked only after all connectors are loaded. An empty set, meaning no repository
		// connectors, passes; two or more distinct transformed names fail.
		ensureUniqueDefaultBranch(defaultBranches);
		return result;
	}

	/** Ensure that there is a unique default branch. */
	private static void ensureUniqueDefaultBranch(Set<String> defaultBranches) throws ProjectConfigurationException {
		if (defaultBranches.size() > 1) {
			throw new ProjectConfigurationException(
					"Since Melnevo offers a unified view of multiple repository connectors, their respective default branch"
							+ " settings need to be consistent over the scope of a single project. Resolve this error by using a"
							+ " single, consistent value for all default branches configured in your project. Please choose"
							+ " one of " + defaultBranches);
		}
	}

	/**
	 * If the given {@link ConnectorDescriptorBase} is a
	 * {@link RepositoryConnectorDescriptorBase}, adds its default branch name to
	 * the given set.
	 */
	private static void addDefaultBranch(ConnectorDescriptorBase connectorDescriptor, Set<String> defaultBranches) {
		if (connectorDescriptor instanceof RepositoryConnectorDescriptorBase) {
			RepositoryConnectorDescriptorBase repositoryConnectorDescriptor = (RepositoryConnectorDescriptorBase) connectorDescriptor;
			StringTransformation branchTransformation = repositoryConnectorDescriptor.getBranchTransformation();
			// The set holds names after the branch transformation, so two connectors with
			// different raw default branches that map to the same name count as consistent. This
			// matches the name stored later through the branch-renaming facade.
			defaultBranches.add(branchTransformation.apply(repositoryConnectorDescriptor.getDefaultBranchName()));
		}
	}

	/**
	 * Creates and filters the analyses. This automatically detects and adds the
	 * required analyses based on the provided options.
	 */
	private void createAnalyses(SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException, StorageException {
		// Identity semantics: the descriptors are the template's own instances, and equal-looking
		// descriptors from different configurations must stay distinct.
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();
		applyGlobalOptions(selectedConfigurations);
		applyQualityIndicators(selectedConfigurations);

		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// Reset happens before init and configureProject, so an analysis sees only the items
			// chosen by global options or quality indicator groups. Non-boolean options keep their
			// values.
			disableUnchangedConfigItems(configuration);
			
			configuration.init(new ConfigurationInitializationContext(globalStorageSystem,
					globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null)));

			configuration.configureProject(proxy);

			ProjectConfigurationModifierBase modifier = configuration.provideConfigurationModifier();
			if (modifier != null) {
				configurationModifiers.add(modifier);
			}
		}
	}

	/**
	 * Sets all configuration items of the given analysis configuration that are not
	 * in the set of already added configuration items to <code>false</code>
	 */
	private void disableUnchangedConfigItems(AnalysisConfigurationBase configuration)
			throws ProjectConfigurationException {

		for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
			if (option instanceof BooleanOptionDescriptor && !adjustedConfigurationItems.contains(option)) {
				// Only boolean options are reset; other option types keep whatever value the
				// template holds.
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
				// Findings use the enablement name instead of a boolean string.
				finding.setValue(EFindingEnablement.OFF.name());
			}
		}
	}

	/**
	 * Reads and sets the chosen global options from the profile. Also adds all
	 * chosen {@link AnalysisConfigurationBase}s to the given set.
	 */
	private void applyGlobalOptions(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (String optionName : profile.getOptionNames()) {
			ConfigOptionDescriptorBase globalOption = template.getGlobalOption(optionName);
			if (globalOption == null) {
				throw new ProjectConfigurationException("Unknown global option " + optionName
						+ ". Current state of the configuration " + "template: "
						+ ToStringBuilder.reflectionToString(template, ToStringStyle.MULTI_LINE_STYLE));
			}
			// Recording the option stops disableUnchangedConfigItems from resetting it to false
			// later.
			adjustedConfigurationItems.add(globalOption);
			globalOption.setValue(profile.getOptionValue(optionName));

			// Guards the cast on the next line.
			CCSMAssert.isInstanceOf(globalOption.getConfiguration(), AnalysisConfigurationBase.class);
			selectedConfigurations.add((AnalysisConfigurationBase) globalOption.getConfiguration());
		}
	}

	/**
	 * Iterates over all {@link QualityIndicator}s and applies every indicator to
	 * the analysis list and adds the configuration set needed for that indicator to
	 * the chosen configurations set.
	 */
	private void applyQualityIndicators(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			// An indicator without groups selects no analyses here, but its options are still
			// applied by applyQualityIndicatorOptions, which walks every indicator.
			if (indicator.getGroups().isEmpty()) {
				// ignore indicator without groups...
				continue;
			}

			addQualityIndicator(indicator, selectedConfigurations);
		}
	}

	/**
	 * Goes over all groups for the given {@link QualityIndicator}, and adds them
	 * all.
	 * 
	 * @throws ProjectConfigurationException
	 *             when an unknown group is encountered
	 */
	private void addQualityIndicator(QualityIndicator indicator, Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (AnalysisGroup group : indicator.getGroups()) {
			AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
			addGroup(group, groupDescriptor, indicator, selectedConfigurations);
		}
	}

	/**
	 * Adds the given group (as part of the given indicator).
	 * 
	 * @throws ProjectConfigurationException
	 *             when the group could not be found in the descriptor.
	 */
	private void addGroup(AnalysisGroup group, AnalysisGroupDescriptor groupDescriptor, QualityIndicator indicator,
			Set<AnalysisConfigurationBase> selectedConfigurations) throws ProjectConfigurationException {
		if (groupDescriptor == null) {
			throw new ProjectConfigurationException(
					"Unknown fragment " + group.getName() + " for indicator " + indicator.getName());
		}
		for (String optionName : group.getOptionNames()) {
			ConfigurationItemBase configItem = groupDescriptor.getConfigurationItem(optionName);
			if (configItem == null) {
				throw new ProjectConfigurationException("Unknown configuration item '" + optionName + "' for group '"
						+ group.getName() + "' in indicator " + indicator.getName());
			}
			if (configItem instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor) configItem;
				// Links the finding to the indicator and group that enabled it.
				findingDescriptor.setMappedCategoryAndGroup(indicator.getName(), group.getName());
			}

			adjustedConfigurationItems.add(configItem);
			configItem.setValue(group.getOptionValue(optionName));
		}
		// Only configurations for the profile's tools are selected, so a group can reference
		// analyses that stay off when their tool is absent.
		selectedConfigurations.addAll(groupDescriptor.getReferencedConfigurations(profile.getTools()));
	}

	/**
	 * Applies all the quality indicator options in the given quality profile.
	 */
	private void applyQualityIndicatorOptions() throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			applyQualityIndicatorOptions(indicator);
		}
	}

	/**
	 * Applies the given quality indicator's options and adds analysis configuration
	 * as required. Configuration items that have all options well-set are marked as
	 * active, all other registered configuration options will be set false, as
	 * well.
	 */
	private void applyQualityIndicatorOptions(QualityIndicator indicator) throws ProjectConfigurationException {
		// Kept per indicator, so options set by an earlier indicator count as unchanged for this
		// one.
		Set<ConfigOptionDescriptorBase> changedIndicatorOptions = new IdentityHashSet<>();
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();

		setQualityIndicatorOptions(indicator, changedIndicatorOptions, selectedConfigurations);

		// Nothing changed
		if (selectedConfigurations.isEmpty()) {
			return;
		}
		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);
		// Resets, to false, the boolean options of this indicator's executed configurations,
		// including configurations pulled in as dependencies, unless this indicator set them.
		disableUnchangedQualityIndiatorOptions(changedIndicatorOptions, executedConfigurations);

		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// Applied within the same iteration because the next indicator reuses and overwrites
			// the same option descriptors.
			configuration.applyQualityIndicatorOptions(indicator.getName(), proxy);
		}

	}

	/**
	 * Sets all the given quality indicator's options as given and adds all
	 * referenced {@link AnalysisConfigurationBase}s to the selected configuration
	 * set.
	 */
	private void setQualityIndicatorOptions(QualityIndicator indicator,
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			Set<AnalysisConfigurationBase> selectedConfigurations) throws ProjectConfigurationException {
		for (String optionName : indicator.getOptionNames()) {
			ConfigOptionDescriptorBase option = template.getQualityIndicatorOption(optionName);

			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown quality indicator option '" + optionName + "' in indicator " + indicator.getName());
			}
			changedIndicatorOptions.add(option);
			option.setValue(indicator.getOptionValue(optionName));

			selectedConfigurations.add((AnalysisConfigurationBase) option.getConfiguration());
		}
	}

	/**
	 * Sets all options from active configurations, which have not been set by any
	 * quality indicator to false.
	 */
	private static void disableUnchangedQualityIndiatorOptions(
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			List<AnalysisConfigurationBase> executedConfigurations) throws ProjectConfigurationException {
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
				if (option instanceof BooleanOptionDescriptor && !changedIndicatorOptions.contains(option)) {
					option.setValue(Boolean.toString(false));
				}
			}
		}
	}

	/**
	 * Writes a project configuration into the {@link MetaIndex} of the project's
	 * storage system.
	 */
	public void writeProjectConfiguration(ProjectConfiguration projectConfiguration)
			throws StorageException {
		IStorageSystem projectPartition = rootStorageSystemProvider.openStorageSystem(projectConfiguration.getId());
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// Stores the whole configuration, including the embedded profile set before this call from
		// createOrUpdateProject, under the ProjectConfiguration class in the project's meta index.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

}
