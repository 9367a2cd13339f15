package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitBranchRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.TreeSet;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.logging.ILogger;

/** Fetches the branches of a Gerrit repository, including the virtual Gerrit branches. */
public class GerritBranchRetriever extends GitBranchRetriever {

	/** The logger */
	private final ILogger logger;

	/** Creates a new {@link GerritBranchRetriever} */
	public GerritBranchRetriever(String repositoryDescriptor, ILogger logger) {
		// The first constructor argument is passed as null; this retriever only reads branches
		// through the overridden fetch methods, which supply credentials and configuration per
		// call.
		super(null, repositoryDescriptor);
		this.logger = logger;
	}

	/**
	 * Get the Gerrit project name from the connector specific section of the {@link ConnectorConfiguration}.
	 */
	private static String getProjectName(ConnectorConfiguration connectorConfiguration) {
		return connectorConfiguration.getOptionValue("Project Name");
	}

	/** Retrieve all relevant branches which this Gerrit instance contains. */
	private TreeSet<String> getGitBranches(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws BadRequestException, ServiceException {

		// The Git URI is the Gerrit server URI followed by the path "a" and the project name.
		String projectName = getProjectName(connectorConfiguration);
		// The Git URI is built from the server URI with the path "a" and the project name
		// appended, so a null project name option reaches the path concatenation unchecked.
		URI gitServerUri = getRepositoryUri(credentials.uri, UniformPathUtils.concatenate("a", projectName));

		// Copying into a TreeSet sorts the branch names and drops duplicates, so virtual branches
		// added later merge into one ordered set.
		return new TreeSet<>(super.fetchBranchesAtUri(credentials, connectorConfiguration, gitServerUri));
	}

	@Override
	public Collection<String> fetchBranches(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException {
		TreeSet<String> allBranches = getGitBranches(credentials, connectorConfiguration);

		String connectionIdentifier = connectorConfiguration.getIdentifier();
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");

		// Virtual Gerrit branches are added to the Git branches
		GerritRepositoryConnection connection;
		try {
			// The connection is built only to list virtual branches; the project id is a fixed
			// placeholder, most optional settings are null or empty, and authentication is always
			// basic.
			connection = new GerritRepositoryConnection(connectionIdentifier, defaultBranchName, null, null, null, true,
					null, getRepositoryUri(credentials.uri, ""), credentials.username, credentials.password, null,
					"dummy-project-id", getProjectName(connectorConfiguration), null, false, 10, 1, Optional.empty(),
					ERestClientAuthenticationMode.BASIC, 360, Collections.emptyList(), null, logger);
			// Synchronizing must run before the virtual branches are read, since they come from
			// the connection's synchronized state.
			connection.doSynchronize();
			allBranches.addAll(connection.getVirtualBranches());
			return new ArrayList<>(allBranches);
		} catch (RepositoryException e) {
			// Repository failures surface as internal errors, while a malformed server URI is
			// reported as a bad request because it comes from user configuration.
			throw new InternalServiceException(e);
		} catch (URISyntaxException e) {
			throw new BadRequestException(e.getMessage(), e);
		}

	}

}
