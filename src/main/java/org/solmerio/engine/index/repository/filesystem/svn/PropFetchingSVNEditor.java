package org.solmerio.engine.index.repository.filesystem.svn;

import java.util.LinkedList;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.io.ISVNEditor;

/**
 * This SVNEditor searches for svn:external properties, and records the external
 * repository and path along with its path relative to the current path.
 */
public class PropFetchingSVNEditor extends EmptySVNEditorBase implements
		ISVNEditor {

	/**
	 * The directory is pushed when the start of a directory is hit, and popped,
	 * when the end of the directory is hit.
	 */
	final LinkedList<String> directoriesStack = new LinkedList<String>();

	/**
	 * The resolved URLs and paths of all instances of the svn:external
	 * property.
	 */
	final PairList<String, String> externalsMapping = new PairList<String, String>();

	/** The URL of the repository that has been checked out. */
	final SVNURL repositoryUrl;

	/** The connector logger used to print warnings. */
	final ISolmeRioLogger logger;

	/**
	 * Constructor.
	 */
	public PropFetchingSVNEditor(SVNURL repositoryUrl, ISolmeRioLogger logger) {
		this.repositoryUrl = repositoryUrl;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) {
		// addDir and openDir both push and closeDir pops, so the top of the stack is always the
		// directory currently being visited. The editor gives paths without a leading slash.
		String absouluteDirPath = "/" + path;
		directoriesStack.push(absouluteDirPath);
	}

	/** {@inheritDoc} */
	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
		// All properties other than svn:externals are ignored.
		if (!name.equals("svn:externals")) {
			return;
		}

		try {
			// A parse failure is logged and skips every external in this property value.
			SVNExternal[] externals = SVNExternal.parseExternals(name,
					value.getString());

			for (SVNExternal svnExternal : externals) {
				// The URL of the directory that owns the property serves as the base for resolving
				// relative external definitions.
				String newPath = repositoryUrl.getPath() + "/"
						+ directoriesStack.peek();
				SVNURL resolvedurl = svnExternal.resolveURL(repositoryUrl,
						repositoryUrl.setPath(newPath, false));

				// Since the repository root is tracked here, we need to update
				// the path and add the current directory.
				String externalPath = StringUtils.ensureEndsWith(
						directoriesStack.peek(), "/")
						+ svnExternal.getPath();

				externalsMapping.add(resolvedurl.toString(), externalPath);
			}

		} catch (SVNException e) {
			logger.warn("Problem parsing externals: " + e.getMessage(), e);
		}

	}

	/** {@inheritDoc} */
	@Override
	public void closeDir() {
		// Each pop must match a push from openRoot, openDir or addDir.
		directoriesStack.pop();
	}

	/** {@inheritDoc} */
	@Override
	public void openDir(String path, long revision) {
		String absoluteDirPath = "/" + path;
		directoriesStack.push(absoluteDirPath);
	}

	/** {@inheritDoc} */
	@Override
	public void openRoot(long revision) {
		// The root is pushed first, so the stack is never empty while directory properties arrive.
		String absoluteDirPath = "/";
		directoriesStack.push(absoluteDirPath);
	}

	/**
	 * Returns the absolute externals mapping as a tuple of (url, path).
	 */
	public PairList<String, String> getExternalsMapping() {
		// Returns the live list, which keeps growing while the editor receives further events.
		return externalsMapping;
	}
}
