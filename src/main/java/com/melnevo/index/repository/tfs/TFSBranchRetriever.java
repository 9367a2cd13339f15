/*
 * Lists TFS branches for a connector configuration. It opens a connection to the account URI with
 * the account's username and password, then reads the "Path suffix" option and the branch lookup
 * paths option. Both are passed to TfsRepositoryUtils.listBranchesForPaths together with a default
 * IncludeExcludeRegexSupport. The connection is closed by try-with-resources, and a malformed URI
 * becomes a bad-request error.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.IBranchRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;

public class TFSBranchRetriever implements IBranchRetriever {

	@Override
	public Collection<String> fetchBranches(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException {
		try (
				TfsConnection connection = new TfsConnection(new URI(credentials.uri),
						new UsernamePasswordCredentials(credentials.username, credentials.password))) {
			String basePath = connectorConfiguration.getOptionValue("Path suffix");
			List<String> branchLookupPathsList = getBranchLookupPaths(connectorConfiguration);
			return TfsRepositoryUtils.listBranchesForPaths(connection.getVersionControlClient(), basePath,
					branchLookupPathsList, new IncludeExcludeRegexSupport(), true);
		} catch (URISyntaxException e) {
			throw new BadRequestException(e.getMessage(), e);
		}

	}

	private static List<String> getBranchLookupPaths(ConnectorConfiguration connectorConfiguration) {
		String branchLookupPathsInput = connectorConfiguration
				.getOptionValue(TfsRepositoryConnectorDescriptor.BRANCH_LOOKUP_PATHS_OPTION);
		// When no newline is found, split returns the input instance itself as the only element,
		// so the identity check detects single-line input, which is then split on commas instead;
		// "a,b" gives ["a","b"], while "a\nb,c" keeps "b,c" as one path.
		String[] branchLookupPathsArray = branchLookupPathsInput.split("\\n");
		if (branchLookupPathsArray.length == 1 && (branchLookupPathsArray[0] == branchLookupPathsInput)) {
			branchLookupPathsArray = branchLookupPathsInput.split(",");
		}

		List<String> branchLookupPathsList = new ArrayList<>();
		// Input made only of separators, such as ",", splits to an empty array and leaves the list
		// empty; entries are not trimmed, so "a, b" yields " b" and " ##x" is kept.
		if (branchLookupPathsArray.length > 0) {
			branchLookupPathsList = Arrays.asList(branchLookupPathsArray).stream()
					.filter(path -> !path.startsWith("##"))
					.collect(Collectors.toList());
		}
		return branchLookupPathsList;
	}
}
