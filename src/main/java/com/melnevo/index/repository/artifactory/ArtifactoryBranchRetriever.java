/*
 * Lists the branches of one Artifactory repository for a connector configuration: it builds a
 * client from the supplied credentials, reads the repository and branch pattern options by name,
 * and lets the client do the lookup, turning its failures into service errors.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.IBranchRetriever;

import java.util.Collection;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * This implementation fetches all available branches of the given repository,
 * using the configured branch extraction pattern.
 */
public class ArtifactoryBranchRetriever implements IBranchRetriever {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> fetchBranches(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration)
			throws ServiceException {

		SimpleArtifactoryClient client = new SimpleArtifactoryClient(credentials.uri, credentials.username,
				credentials.password);
		String repository = connectorConfiguration.getOptionValue("Repository");
		String branchExtractionPattern = connectorConfiguration.getOptionValue("Branch Extraction Pattern");

		try {
			return client.fetchBranches(repository, branchExtractionPattern);
		} catch (RepositoryException e) {
			// Repository access failures become internal service errors that keep the original
			// message and cause.
			throw new InternalServiceException(e.getMessage(), e);
		} catch (PatternSyntaxException e) {
			// A malformed regular expression is reported as a bad request, with the regex error
			// text appended to the explanation.
			throw new BadRequestException("Branch extraction (option) pattern is invalid. " + e.getMessage(), e);
		}
	}
}
