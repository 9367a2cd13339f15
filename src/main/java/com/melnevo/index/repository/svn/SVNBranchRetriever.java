/*
 * Lists the branches of a Subversion repository for a connector configuration. The account URI is
 * joined with the "Path suffix" option, the entries of its branches folder are listed using the
 * account's username and password, trunk is appended, and the whole list is returned in natural
 * order. SVN errors are rethrown as bad-request errors.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.IBranchRetriever;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

public class SVNBranchRetriever implements IBranchRetriever {

	@Override
	public Collection<String> fetchBranches(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException {
		String uri = UniformPathUtils.concatenate(credentials.uri,
				connectorConfiguration.getOptionValue("Path suffix"));

		try {
			SVNURL repositoryURL = SVNURL.parseURIEncoded(UniformPathUtils.concatenate(uri, "branches"));
			List<String> branches = SVNUtils.listFilesInDirectory(credentials.username, credentials.password, repositoryURL);
			// trunk is not an entry of the branches folder, so it is added explicitly; the list
			// returned by listFilesInDirectory must be modifiable for this add and the sort below.
			branches.add("trunk");
			branches.sort(Comparator.naturalOrder());
			return branches;
		} catch (SVNException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}
