package com.melnevo.index.repository.git.common;

import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Base class for triggers that are run when a pull or merge request has to be
 * updated. They read the pull request from the respective service and use a
 * {@link PullRequestAnnotationTriggerBase} to re-run voting.
 */
public abstract class PullRequestUpdateTriggerBase<T> extends PrivilegedTriggerBase {

	/**
	 * Joins the repository name, the pull request number and an optional ref id in the trigger
	 * parameter. Repository names must not contain this separator, because the first occurrence
	 * ends the name.
	 */
	public static final String SEPARATOR = "#:#";

	@Override
	@SuppressWarnings("unchecked")
	public void execute() throws StorageException {
		// The limit of 3 separates an optional ref id from the number part, so "repo#:#42#:#ref"
		// gives "42" as the number part.
		String[] parameter = jobDescriptor.getParameter().split(SEPARATOR, 3);

		// A parameter without the separator yields one element, so parameter[1] below throws
		// ArrayIndexOutOfBoundsException, which the catch does not handle.
		String repositoryName = parameter[0];
		long pullRequestId = -1;
		try {
			// if the pull request id is not a long we just catch the exception
			// and log the exception as we don't want the trigger to fail at
			// this point but still have the error in the logging
			// It is anyway pointless to retry as the pull request id won't
			// change.
			pullRequestId = Long.parseLong(parameter[1]);

			updatePullRequest(repositoryName, pullRequestId);
		} catch (NumberFormatException | ServiceCallException e) {
			// Parse and service failures are logged rather than rethrown, so the trigger
			// completes; StorageException still propagates.
			getLogger().error(e.getMessage(), e);
		}
	}

	/**
	 * Updates a single pull request
	 */
	protected void updatePullRequest(String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException {
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils
				.getGlobalPartition(rootStorageSystemProvider);
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils
				.openProjectStorageSystem(rootStorageSystemProvider,
						jobDescriptor.getProjectName());
		MergeRequestIndex mergeRequestIndex = projectStorageSystem
				.openProjectIndex(MergeRequestIndex.class, null);

		// The global partition is passed as well as the project one so implementations can read
		// instance-wide data such as credentials.
		T pullRequest = fetchPullRequest(globalStorageSystem,
				projectStorageSystem, repositoryName, pullRequestId);
		reassociatePullRequest(pullRequest, pullRequestId, mergeRequestIndex,
				projectStorageSystem);
	}

	/**
	 * Re-associates the latest pull request head with the given pull request
	 * number.
	 */
	protected void reassociatePullRequest(T pullRequest, long pullRequestId,
			MergeRequestIndex mergeRequestIndex,
			SchemaAwareStorageSystem projectStorageSystem)
			throws ServiceCallException, StorageException {
		// A pull request the service no longer returns is treated like a closed one and dropped
		// from the index.
		if (pullRequest == null || isClosed(pullRequest)) {
			mergeRequestIndex.removeMergeRequest(pullRequestId);
		} else {
			// The index is updated before voting, so the annotation trigger sees the current head
			// and target branch.
			mergeRequestIndex.reassociateMergeRequest(pullRequestId,
					getSourceHeadCommitSha1(pullRequest),
					getTargetBranch(pullRequest));
			RepositoryRevisionIndex repositoryRevisionIndex = projectStorageSystem
					.openProjectIndex(RepositoryRevisionIndex.class, null);

			Optional<CommitDescriptor> commit = repositoryRevisionIndex
					.getFirstCommit(getSourceHeadCommitSha1(pullRequest));
			// Voting runs only once the head commit is known to the revision index; otherwise only
			// the association is stored.
			if (commit.isPresent()) {
				executePullRequestAnnotationTrigger(commit.get(),
						pullRequestId);
			}
		}
	}

	/**
	 * Fetches the pull request from the service, e.g. from Bitbucket Server or
	 * Bitbucket Cloud
	 */
	protected abstract T fetchPullRequest(
			SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName,
			long pullRequestId) throws StorageException, ServiceCallException;

	/** Returns true if the passed pull request is closed */
	protected abstract boolean isClosed(T pullRequest);

	/**
	 * Returns the commit corresponding to the source ref
	 */
	protected abstract String getSourceHeadCommitSha1(T pullRequest)
			throws StorageException, ServiceCallException;

	/**
	 * Returns the target branch of the pull request
	 */
	protected abstract String getTargetBranch(T pullRequest);

	/** Creates the trigger that re-runs voting for a pull request */
	protected abstract PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger();

	/**
	 * Executes the {@link PullRequestAnnotationTriggerBase} which re-runs
	 * voting for the pull request
	 */
	private void executePullRequestAnnotationTrigger(CommitDescriptor commit,
			long pullRequestId) throws StorageException {
		PullRequestAnnotationTriggerBase annotationTrigger = createPullRequestAnnotationTrigger();
		// The annotation trigger shares this trigger's project, providers, logger and broker, and
		// runs synchronously within this job.
		annotationTrigger.init(new JobDescriptor(jobDescriptor.getProjectName(),
				annotationTrigger.getClass(), commit,
				"Pullrequest trigger for pull request " + pullRequestId),
				rootStorageSystemProvider, getLogger(), specificationLoader,
				profilingMonitor, lockProvider, messageBroker,
				instanceConfiguration);
		annotationTrigger.execute();
	}

	/**
	 * Builds the trigger parameter from the repository, the pull request number
	 * and the optional ref id
	 */
	public static String buildParameter(String repository, long number,
			String refId) {
		// A null ref id produces the two-part form "repo#:#42" that execute parses.
		if (refId == null) {
			return repository + SEPARATOR + number;
		} else {
			return repository + SEPARATOR + number + SEPARATOR + refId;
		}
	}

}
