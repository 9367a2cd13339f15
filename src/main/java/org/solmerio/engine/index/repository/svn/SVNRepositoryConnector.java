package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Container for the parameters of a connection to a Subversion (SVN)
 * repository. The repository URL, user name and password come from the
 * configured account, the URL extended by the path suffix.
 */
public class SVNRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Whether the svn:externals of the repository are followed. */
	@ASolmeRioFieldParameter(parameter = "externals", attribute = "enabled", description = "Whether the svn:externals of the repository are followed.", optional = true)
	public boolean enableExternals = false;

	/** The index caching the SVN log. */
	@ASolmeRioFieldParameter(parameter = SvnLogCacheIndex.NAME, attribute = "rw-index", description = "The index caching the SVN log.")
	public SvnLogCacheIndex logCacheIndex;

	/** Pattern matching support for the externals to follow. */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport = new IncludeExcludeAntPatternSupport();

	/** Adds an include pattern for the externals to follow. */
	@ASolmeRioParameter(name = "externals-include", description = "Add a pattern for externals to follow.")
	public void addExternalsIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		externalsPatternSupport.addIncludePattern(pattern);
	}

	/** Adds an exclude pattern for the externals to follow. */
	@ASolmeRioParameter(name = "externals-exclude", description = "Add a pattern for externals not to follow.")
	public void addExternalsExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		externalsPatternSupport.addExcludePattern(pattern);
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		ExternalCredentials externalCredentials = getExternalCredentials();
		String url = externalCredentials.uri;
		if (!StringUtils.isEmpty(pathSuffix)) {
			url = StringUtils.ensureEndsWith(url, "/") + StringUtils.stripPrefix(pathSuffix, "/");
		}
		return new SVNRepositoryConnection(connectionIdentifier, defaultBranchName, url, externalCredentials.username,
				externalCredentials.password, codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, enableExternals, externalsPatternSupport, branchPatternSupport, logCacheIndex,
				logger);
	}
}
