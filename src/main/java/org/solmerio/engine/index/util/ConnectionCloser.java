package org.solmerio.engine.index.util;

import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Helper class that closes a connection when the system shuts down. The class implements {@link IShutdownHook}. Any
 * exception that occurs during close is logged using the supplied <code>logger</code>.
 */
public class ConnectionCloser implements IShutdownHook {

	/** Reference to the connection. */
	private final IRepositoryConnection connection;

	/** Logger used for handling exceptions. */
	private final ILogger logger;

	/** Constructor. */
	public ConnectionCloser(IRepositoryConnection connection, ILogger logger) {
		this.connection = connection;
		this.logger = logger;
	}

	/** Closes the connection and logs exceptions. */
	@Override
	public void performShutdown() {
		try {
			connection.close();
		} catch (RepositoryException e) {
			// The exception is logged and not rethrown, so performShutdown never propagates a
			// RepositoryException from close.
			logger.error("Error while closing repository connection: " + e.getMessage(), e);
		}
	}

}
