/*
 * Builds a Git connection for a Bitbucket Cloud repository from the accountIdentifier string. The
 * string must hold four parts separated by "#:#": a clone URL followed by three installation
 * values. The descriptor's init builds such a string from the clone URL and the client's
 * concatenated info. The three values are exchanged for an installation token. The token and the
 * URL are then passed, with the inherited connector settings, to a GitRepositoryConnection.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URISyntaxException;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.net.UrlUtils;

/** Actual connector that controls loading changes from the repository. */
public class BitbucketCloudRepositoryConnector extends GitRepositoryConnector {

	/** Full name of repository. Example = Username/Team. */
	@ASolmeRioFieldParameter(parameter = "bitbucket-repository", attribute = "name")
	public String repositoryName;

	/** {@inheritDoc} */
	@Override
	public IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		// For example "url#:#a#:#b#:#c" splits into four parts: the clone URL at index 0 and
		// installation values at indices 1 to 3.
		String[] appInstallationInfo = accountIdentifier.split("#:#");

		// Exactly four parts are required. A URL or value that itself contains "#:#" changes the
		// count and fails here, before any token request is made.
		if (appInstallationInfo.length != 4) {
			throw new RepositoryException("Insufficient information available in the app info [" + accountIdentifier
					+ "] to create a connection with the Bitbucket server.");
		}
		try {
			// A fresh installation token is requested each time a connection is created, using the
			// stored access token index.
			String accessToken = BitbucketUtils.getInstallationToken(accessTokenIndex, appInstallationInfo[1],
					appInstallationInfo[2], appInstallationInfo[3]);
			// The fixed username "x-token-auth" is paired with the installation token, and part 0
			// is converted from a URL string into a URI.
			return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
					startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
					UrlUtils.convertUriFromUrl(appInstallationInfo[0]), "x-token-auth", accessToken,
					getWorkingDirectory(), projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth,
					getPrivateKeyOption(), logger);
		} catch (URISyntaxException | ServiceCallException | StorageException e) {
			// URI, service and storage failures are all reported to callers as a
			// RepositoryException.
			throw new RepositoryException(e);
		}
	}
}
