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
import org.solmerio.lib.commons.version.Version;

/**
 * The base class for Git management connectors.
 */
public abstract class GitRepositoryManagementConnectorDescriptorBase extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	public static final String REPOSITORY_NAME_OPTION_NAME = "Repository name";

	@ConfigExposed(name = REPOSITORY_NAME_OPTION_NAME, description = "The name of the repository, e.g. 'cqse/melnevo-python-client'.", visibility = EConfigVisibility.DEFAULT)
	protected String repositoryName;

	/** Reference to {@link ServerOptionIndex}. */
	protected ServerOptionIndex serverOptionIndex;

	protected GitRepositoryManagementConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);

		// do not filter out empty commits
		keepEmptyCommits = true;

		// poll once per hour by default
		pollingIntervalSeconds = 60 * 60;

		// Options are exposed first so the two inherited options can then be hidden from the
		// configuration.
		autoExpose();
		hideOption("Path suffix");
		hideOption("SSH Private Key ID");
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		try {
			// The server option index is global, not per project, and so comes from the global
			// storage system.
			serverOptionIndex = context.getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class, null);
		} catch (StorageException e) {
			// Wrapped so that storage failures surface as configuration errors to the caller of
			// init.
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		// The index may already exist when a project is reconfigured, so it is created only once.
		if (!proxy.isProjectIndexAlreadyCreated(MergeRequestIndex.class)) {
			proxy.createProjectIndex(MergeRequestIndex.class);
		}

		// The merge request index is created even without voting; only the annotation triggers and
		// the synchronizer depend on voting.
		if (!votingEnabled) {
			return;
		}

		// Copied so that adding HISTORY_ANALYSIS does not modify the shared VOTING_RELEVANT_STATES
		// set.
		EnumSet<EAnalysisState> votingRelevantStates = EnumSet.copyOf(VOTING_RELEVANT_STATES);
		votingRelevantStates.add(EAnalysisState.HISTORY_ANALYSIS);

		for (EAnalysisState state : votingRelevantStates) {
			proxy.addPostRevisionAnalysisTrigger(state, getPullRequestAnnotationTriggerClass());
		}

		createPullRequestSynchronizer(proxy);
	}

	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		super.storeConfigurationData(projectStorageSystem);

		// associate repository name with the change retriever trigger name in a mapping index
		projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null)
				.insertMapping(getRepositoryName(), changeRetrieverTriggerName);
	}

	private void createPullRequestSynchronizer(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getPullRequestSynchronizerClass());
		setPullRequestSynchronizerParameters(trigger);

		// Registered under repositoryIdentifier so the synchronizer belongs to this connector
		// instance.
		proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/**
	 * Set the parameters for the pull request synchronizer trigger.
	 */
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) {
		// Uses getRepositoryName() so that subclasses overriding it also affect the synchronizer,
		// unlike setCommonParameters, which reads the field directly.
		trigger.addBlockParameter(getRepositoryNameBlockParameter(), getRepositoryName());
		// run once per day
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Integer.toString(24 * 60 * 60));
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		// Every common trigger gets the repository name so it can address the same repository as
		// the synchronizer.
		trigger.addBlockParameter(getRepositoryNameBlockParameter(), repositoryName);
	}

	/**
	 * Returns the name of the repository.
	 */
	protected String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * Returns the name of the repository block parameter.
	 */
	protected abstract String getRepositoryNameBlockParameter();

	/** Returns the class of the pull request synchronizer processor. */
	protected abstract Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass();

	/** Returns the class of the pull request annotation trigger. */
	protected abstract Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass();

	/**
	 * @param minimumVersion
	 *            the minimum required {@link Version}
	 * @param currentVersion
	 *            Version string of the server in the form major.minor[...]
	 * @return True if the given server version is older than the minimum version
	 */
	protected static boolean isOutdatedServerVersion(Version minimumVersion, String currentVersion) {
		// Expects at least "major.minor"; a string without a dot throws
		// ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException.
		// Parts after the minor number are ignored, so "7.10.3" compares as 7.10.
		String[] splitVersion = currentVersion.split("\\.");
		Version serverVersion = new Version(Integer.parseInt(splitVersion[0]), Integer.parseInt(splitVersion[1]));

		// Outdated only when the minimum is strictly greater; a server at exactly the minimum
		// version is accepted.
		return minimumVersion.compareTo(serverVersion) > 0;
	}
}
