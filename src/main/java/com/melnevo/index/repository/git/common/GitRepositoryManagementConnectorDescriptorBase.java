package com.melnevo.index.repository.git.common;

import java.util.EnumSet;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base {@link IRepositoryConnectorDescriptor} for management of a
 * Git repository outside of Melnevo
 * Extends the {@link GitRepositoryConnectorDescriptorBase}
 * and enriches it with the hosted Git repository used for the API calls.
 * **/
public abstract class GitRepositoryManagementConnectorDescriptorBase
		extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** The name of the repository. */
	public static final String REPOSITORY_NAME_OPTION_NAME = "Repository name";

	/** The repository name. */
	@ConfigExposed(name = REPOSITORY_NAME_OPTION_NAME, description = "The name of the repository, e.g. 'cqse/melnevo-python-client'.", visibility = EConfigVisibility.DEFAULT)
	protected String repositoryName;

	/** The store with global (non-BCS) files. */
	protected ServerOptionIndex serverOptionIndex;

	/**
	 * Constructor
	 */
	protected GitRepositoryManagementConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
		// Empty commits are kept so that merge request head commits still get log entries and can
		// be voted on.
		keepEmptyCommits = true;
		// The repository is polled hourly, that is 60 * 60 = 3600 seconds.
		pollingIntervalSeconds = 60 * 60;
		// The options must be exposed before they can be hidden below.
		autoExpose();

		hideOption("Path suffix");
		hideOption("SSH Private Key ID");
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		try {
			// This opens the global index, not a project index. The null argument is passed
			// unchanged to openGlobalIndex.
			serverOptionIndex = context.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class, null);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		// The merge request index exists once per project, so a second connector of this kind
		// would share it and is rejected.
		if (proxy.isProjectIndexAlreadyCreated(MergeRequestIndex.class)) {
			throw new ProjectConfigurationException("Multiple " + getName() + " connectors not supported!");
		}

		proxy.createProjectIndex(MergeRequestIndex.class);

		if (!votingEnabled) {
			return;
		}

		// The shared constant is copied so that adding HISTORY_ANALYSIS does not modify it.
		EnumSet<EAnalysisState> votingRelevantStates = EnumSet.copyOf(VOTING_RELEVANT_STATES);
		votingRelevantStates.add(EAnalysisState.HISTORY_ANALYSIS);

		for (EAnalysisState state : votingRelevantStates) {
			// One annotation trigger is registered per analysis state.
			proxy.addPostRevisionAnalysisTrigger(state, getPullRequestAnnotationTriggerClass());
		}

		createPullRequestSynchronizer(proxy);
	}

	/** {@inheritDoc} */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		super.storeConfigurationData(projectStorageSystem);

		RepositoryToTriggerMappingIndex index = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		// This maps the repository name to the change retriever trigger so events for that
		// repository can reach it.
		index.insertMapping(getRepositoryName(), changeRetrieverTriggerName);
	}

	/** Creates the pull/merge request synchronizer trigger. */
	private void createPullRequestSynchronizer(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getPullRequestSynchronizerClass());
		setPullRequestSynchronizerParameters(trigger);
		proxy.createTrigger(trigger, repositoryIdentifier);

	}

	/** Sets parameters for the {@link #createPullRequestSynchronizer} trigger */
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) {
		trigger.addBlockParameter(getRepositoryNameBlockParameter(), getRepositoryName());
		// Merge requests are synchronized daily, that is 24 * 60 * 60 = 86400 seconds.
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, Integer.toString(24 * 60 * 60));
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		// Both this and the synchronizer parameters pass the same repository name under the same
		// block parameter.
		trigger.addBlockParameter(getRepositoryNameBlockParameter(), repositoryName);
	}

	/** Getter for Repository name */
	protected String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * Returns the name of the block parameter that contains the repository name.
	 * This parameter is normally required by both triggers, the change retriever
	 * trigger and the pull/merge request synchronizer trigger.
	 */
	protected abstract String getRepositoryNameBlockParameter();

	/** Provides the {@link ISolmeRioProcessor} that syncs the pull/merge requests. */
	protected abstract Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass();

	/**
	 * Provides the {@link ISolmeRioProcessor} that annotates the pull/merge requests.
	 */
	protected abstract Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass();

}
