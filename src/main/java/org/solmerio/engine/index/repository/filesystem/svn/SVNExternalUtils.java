package org.solmerio.engine.index.repository.filesystem.svn;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Utility methods for working with SVN externals.
 */
public class SVNExternalUtils {

	/**
	 * Returns (all) SVN externals for the given repository at the given
	 * revision by sending a "status" using the provided
	 * {@link PropFetchingSVNEditor}.
	 * 
	 * @throws SVNException
	 *             If the production of the status fails, e.g., because the
	 *             revision is not available on the server.
	 */
	public static PairList<String, String> getExternals(
			final SVNRepository repository, final SVNRevision revision,
			ISolmeRioLogger logger) throws SVNException {

		// Protocol support is registered before the repository is accessed.
		SVNUtils.initializeProtocols();

		ISVNReporterBaton reporter = new ISVNReporterBaton() {

			@Override
			public void report(ISVNReporter reporter) throws SVNException {
				// Reporting the root as empty (the last argument true) makes the server describe
				// the whole tree as new. This way every svn:externals property reaches the editor.
				reporter.setPath("", null, revision.getNumber(),
						SVNDepth.INFINITY, true);
				reporter.finishReport();
			}
		};

		PropFetchingSVNEditor editor = new PropFetchingSVNEditor(
				repository.getLocation(), logger);
		// A null target with infinite depth covers the repository location recursively. The editor
		// only records properties.
		repository.status(revision.getNumber(), null, SVNDepth.INFINITY,
				reporter, editor);

		return editor.getExternalsMapping();
	}
}
