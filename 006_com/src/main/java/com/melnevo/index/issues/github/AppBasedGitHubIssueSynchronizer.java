/*
 * Analysis step that loads the issues of one GitHub repository using a GitHub App installation
 * token. initialize delegates to init. init resolves the app ID from the repository owner, loads
 * the app description, finds the installation, and stores its token in the inherited password
 * field. It then builds gitHubClient and registers the field type mappings.
 * GitHubIssueSynchronizerBase uses that client and the owner and name getters to fetch issues. The
 * two step parameters are the block parameters set by AppBasedGitHubIssueConnectorDescriptor.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.OptionalLong;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * Synchronizes GitHub issues from the repositories the GitHub app is allowed to access.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class AppBasedGitHubIssueSynchronizer extends GitHubIssueSynchronizerBase {

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex optionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private GitHubInstallationIndex installationIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	@StepParameter("githubServerUrl")
	private String gitHubServerUrl;

	@StepParameter("repository-name")
	private String repositoryName;

	/**
	 * Delegating to init means both entry points perform the same setup.
	 */
	@Override
	protected void initialize() throws RepositoryException, BugTrackerException {
		init();
	}

	@Override
	protected void init() throws BugTrackerException {
		// Only the owner part of "owner/name" is needed to find the app and installation.
		String organizationOrUser = RepositoryId.createFromId(repositoryName).getOwner();
		OptionalLong appId =
				GitHubClientHelper.getAppIdFromOrganisationOrUser(organizationOrUser, gitHubServerUrl, installationIndex,
						optionIndex, accessTokenIndex);

		// Without an app ID there is no app to authenticate as, so the step fails before any
		// network call.
		if (appId.isEmpty()) {
			throw new BugTrackerException(
					"No installation found for organization or user " + organizationOrUser
							+ ". Maybe you need to install the GitHub App first.");
		}

		String errorMessage = "Failed to initialize GitHub issue tracker.";

		try {
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(
					"" + appId.getAsLong(), gitHubServerUrl, optionIndex, InternalServerErrorException::new);
			// A null description is turned into an error message that names the app ID and server
			// URL.
			if (applicationDescription == null) {
				throw new BugTrackerException(
						errorMessage + " GitHub application with app ID " + appId.getAsLong() + " and GitHub Server URL "
								+ gitHubServerUrl + " could not be loaded.");
			}
			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);

			Long installationId =
					GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser, client,
							installationIndex);
			// A null installation ID would otherwise fail later inside the token request.
			if (installationId == null) {
				throw new BugTrackerException(
						errorMessage + " Could not find GitHub installation for user " + organizationOrUser + ".");
			}
			password = client.getOrCreateInstallationToken(installationId);
		} catch (ServiceCallException | StorageException e) {
			throw new BugTrackerException(errorMessage, e);
		}

		// Runs only after the try block has set the password; GitHub takes the literal user
		// "x-access-token" with an installation token as password.
		gitHubClient = GitHubUtils.createClient("x-access-token", password, gitHubServerUrl);

		// Registers the field types after the client exists, so init ends with both ready.
		determineStandardFieldTypeMappings();
	}

	@Override
	protected String getRepositoryUser() {
		// Parses the step parameter on each call; "my-org/my-repository" gives "my-org".
		return RepositoryId.createFromId(repositoryName).getOwner();
	}

	@Override
	protected String getRepositoryName() {
		// Returns the part after the owner; "my-org/my-repository" gives "my-repository".
		return RepositoryId.createFromId(repositoryName).getName();
	}
}
