package com.melnevo.core.tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.commonstructure.CommonStructureClient;
import com.microsoft.tfs.core.clients.team.TeamService;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.util.shutdown.ShutdownManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;

/**
 * A connection to a Team Foundation System server (TFS).
 */
public class TfsConnection extends TfsHttpConnection implements AutoCloseable {

	/**
	 * Track number of open connections so that we can call
	 * {@link ShutdownManager#shutdown()} once all connections have been closed.
	 */
	private static int openTfsConnections = 0;

	private TFSTeamProjectCollection connection;

	/** Create connection to a TFS server using the given credentials. */
	public TfsConnection(URI serverAddress, UsernamePasswordCredentials credentials) {
		super(serverAddress, credentials.getUsername(), credentials.getPassword(),
				TimeoutRetryInterceptor.TimeoutRetryPolicy.NO_RETRY_POLICY);
		try {
			// Counting and creation share one lock, so close cannot run shutdown between the
			// increment and the construction.
			synchronized (TfsConnection.class) {
				openTfsConnections++;
				LogManager.getLogger().debug("Creating new TFSTeamProjectCollection to " + serverAddress);
				LogManager.getLogger().debug("#open connections: " + openTfsConnections);
				connection = new TFSTeamProjectCollection(serverAddress, credentials,
						MelnevoTfsConnectionAdvisor.getInstance());
			}
		} catch (Exception e) {
			// ensure we close any open connection if the above call fails
			close();
			throw e;
		}
	}

	/** Create connection to a TFS server using the given credentials. */
	public TfsConnection(ExternalCredentials externalCredentials) {
		this(URI.create(externalCredentials.uri),
				new UsernamePasswordCredentials(externalCredentials.username, externalCredentials.password));
	}

	/**
	 * Close connection. Must always be called after all calls to the TFS server
	 * are finished.
	 */
	@Override
	public void close() {
		LogManager.getLogger().debug("Attempting to close TFS connection: " + connection);
		// The finally block ensures the counter drops and shutdown can run even if closing throws.
		try {
			try {
				if (connection != null) {
					LogManager.getLogger().debug("Closing configuration server");
					connection.getConfigurationServer().close();
				}
			} catch (Exception e) {
				// Failure to close the configuration server is only logged.
				LogManager.getLogger().debug("Exception when trying to close configuration server: " + e.toString(), e);
			}
			if (connection != null) {
				LogManager.getLogger().debug("Closing connection");
				connection.close();
			}
		} finally {
			synchronized (TfsConnection.class) {
				--openTfsConnections;
				LogManager.getLogger().debug("#open connections: " + openTfsConnections);

				// we must only call shutdown() when all connections have been closed, as there
				// is no open() method and the resources will not be recreated if closed early.
				if (openTfsConnections == 0) {
					LogManager.getLogger().debug("Calling shutdown");
					ShutdownManager.getInstance().shutdown();
				}
			}
		}
	}

	/**
	 * Closes connection without throwing an exception if the connection is null.
	 */
	public static void closeSafely(TfsConnection tfsConnection) {
		if (tfsConnection != null) {
			tfsConnection.close();
		}
	}

	/** Returns version control client. */
	public VersionControlClient getVersionControlClient() {
		return connection.getVersionControlClient();
	}

	/** Returns common structure (project and team name) client. */
	public CommonStructureClient getCommonStructureClient() {
		return connection.getCommonStructureClient();
	}

	/** Returns common team service client. */
	public TeamService getTeamServiceClient() {
		return connection.getClient(TeamService.class);
	}

	/** Returns identity management service client. */
	public IIdentityManagementService2 getIdentityManagementServiceClient() {
		return connection.getClient(IIdentityManagementService2.class);
	}

	/** Validates credentials by attempting to connect to TFS. */
	public static void validate(String url, String username, String password) throws ConnectorValidationException {
		try {
			// Closed by try-with-resources so the shared counter stays balanced even if validation
			// fails.
			try (TfsConnection connection = new TfsConnection(new URI(url),
					new UsernamePasswordCredentials(username, password))) {
				VersionControlClient versionControlClient = connection.getVersionControlClient();
				// Forces authentication and then a real request, so bad credentials or an
				// unreachable server surface as exceptions.
				versionControlClient.getConnection().ensureAuthenticated();
				versionControlClient.getLatestChangesetID();
			}
		} catch (URISyntaxException | RuntimeException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
