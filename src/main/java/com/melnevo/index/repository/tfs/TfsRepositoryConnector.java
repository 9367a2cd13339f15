/*
 * Turns account credentials and connector settings into a TfsRepositoryConnection. The framework
 * fills the two index fields and calls addBranchLookupPath once per configured branch-lookup-path
 * value. createConnection then parses the account URI and passes it, the lookup paths, the indexes
 * and the inherited settings (path suffixes, revision range, branching and pattern options) to the
 * connection.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/** Repository connector for Microsoft TFS. */
public class TfsRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Uniform path casing index. */
	@ASolmeRioFieldParameter(parameter = "path-casing", attribute = "rw-index", description = "The path casing index.")
	public UniformPathCasingIndex uniformPathCasingIndex;

	/** Index holding repository information shared between runs. */
	@ASolmeRioFieldParameter(parameter = "tfs-repository-infos", attribute = "rw-index", description = "Index holding repository information shared between runs of the connector.")
	public TfsRepositoryInfoIndex repositoryInfoIndex;

	/** The path names below the repository root to be searched for branches. */

	private final List<String> branchLookupPaths = new ArrayList<>();

	/** Adds a branch lookup path. */
	@ASolmeRioParameter(name = "branch-lookup-path", description = "", minOccurrences = 0, maxOccurrences = -1)
	public void addBranchLookupPath(
			@ASolmeRioAttribute(name = "value", description = "") String lookupPath) {
		// Paths are kept in call order, duplicates included; with minOccurrences 0 the list may
		// stay empty.
		branchLookupPaths.add(lookupPath);
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger)
			throws RepositoryException {
		ExternalCredentials externalCredentials = getExternalCredentials();
		URI serverAddress;
		try {
			serverAddress = new URI(externalCredentials.uri);
		} catch (URISyntaxException e) {
			// The message names the offending URI; a URI containing a space, for example, fails
			// here before any connection is attempted.
			throw new RepositoryException("Invalid URI: "
					+ externalCredentials.uri);
		}

		// The same list instance that addBranchLookupPath fills is passed on, and a new
		// credentials object is built on each call.
		return new TfsRepositoryConnection(connectionIdentifier,
				defaultBranchName, serverAddress, pathSuffix, branchPathSuffix,
				branchLookupPaths, new UsernamePasswordCredentials(
						externalCredentials.username,
						externalCredentials.password), codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport, uniformPathCasingIndex,
				repositoryInfoIndex, logger);
	}

}
