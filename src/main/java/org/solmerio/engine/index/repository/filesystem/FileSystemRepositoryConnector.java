package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Container for all parameters necessary for a concrete repository connection. This wrapper class
 * exists in order to be usable in a connector as a parameter object.
 */
public class FileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** The base directory. */
	@ASolmeRioFieldParameter(parameter = "input", attribute = "dir", optional = false, description = "The base directory")
	public File baseDirectory;

	/** The cache index for all things related to reading and writing to the file system cache. */
	protected IStore fileSystemCacheIndex;

	/** Whether the file system originated from a hidden element connector */
	private boolean hiddenElementConnector;

	/** Sets the cache index. */
	@ASolmeRioParameter(name = FileSystemCacheIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description =
			"The index providing the cache information.")
	public void setFileSystemCacheIndex(@ASolmeRioAttribute(name = "raw-store", description = "The index.") IStore index)
			{
		// The index is called a raw store because the connection wraps it in history-aware access.
		// It is not meant to be used directly.
		fileSystemCacheIndex = index;
	}

	/**
	 * Initializes the connector.
	 */
	public void init(boolean hiddenElementConnector) {
		this.hiddenElementConnector = hiddenElementConnector;
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) {
		// Each created connection gets the current time as its revision timestamp. Two connections
		// created in the same millisecond would share a revision.
		long timestamp = DateUtils.getNow().getTime();
		return new FileSystemRepositoryConnection(connectionIdentifier, defaultBranchName, baseDirectory,
				codePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
				timestamp, fileSystemCacheIndex, hiddenElementConnector);
	}
}
