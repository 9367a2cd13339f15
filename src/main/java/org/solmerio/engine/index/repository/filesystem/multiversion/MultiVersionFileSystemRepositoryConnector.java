/*
 * Builds connections for a base directory in which each subdirectory is a revision. It passes the
 * required input directory together with the identifier, default branch, code patterns, date or
 * revision range and branch settings kept by the base class.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Repository connector for file system based versioning. "Subdirectories" of the
 * watched directory are interpreted as revisions.
 */
public class MultiVersionFileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** The base directory. */
	@ASolmeRioFieldParameter(parameter = "input", attribute = "dir", optional = false, description = "The base directory")
	public File baseDirectory;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		// The connection constructor lists and parses all revision directories at once, so a
		// directory name that does not match the revision pattern fails here with a
		// RepositoryException.
		return new MultiVersionFileSystemRepositoryConnection(connectionIdentifier, defaultBranchName, baseDirectory,
				codePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport);
	}

}
