package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Timestamp interpretation for SVN revisions. Delegates to SVN utility
 * functions.
 */
public class SvnTimestampInterpretation implements ETimestampInterpretationFactory.ITimestampInterpretation {

	/** SVN repository */
	private final SVNRepository repository;

	/** Creates the new timestamp interpretation. */
	public SvnTimestampInterpretation(ExternalCredentials credentials) throws RepositoryException {
		try {
			repository = SVNUtils.createRepository(credentials.uri, credentials.username, credentials.password);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public long interpretTimestamp(String value, String branchName) throws RepositoryException {
		// A revision that yields no timestamp is reported as a RepositoryException.
		return SVNUtils.convertRevisionToTimestamp(value, repository)
				.orElseThrow(() -> new RepositoryException(new SVNException(
						SVNErrorMessage.create(SVNErrorCode.FS_NO_SUCH_REVISION, "No timestamp for revision " + value))));
	}

	@Override
	public void close() {
		// Ends the SVN session opened in the constructor.
		repository.closeSession();
	}

}
