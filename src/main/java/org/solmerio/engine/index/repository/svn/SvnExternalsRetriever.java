package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * A class which builds a list of {@link SvnExternalTarget}s from querying a
 * remote SVN repository for external pointers. The end points which are
 * crawled can be determined by an include/exclude pattern.
 */
public class SvnExternalsRetriever extends SvnQueryTaskBase {

	/** All externals found so far. */
	private final List<SvnExternalTarget> externals = Collections
			.synchronizedList(new ArrayList<>());

	/**
	 * Local path to the working copy directory that is indexed (the same
	 * prefix is used in indexing).
	 */
	private final String workingCopyPath;

	/** Suffix path of the repository base path. */
	private final String pathSuffix;

	/** Helper class to encompass the external paths. */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/**
	 * Also consulted for working copy paths, together with the pattern support, to skip subtrees.
	 */
	protected final Predicate<String> canSubPathsBeIncluded;

	/** {@link ILogger} to log warnings and errors. */
	private final ILogger logger;

	/** Creates a new {@link SvnExternalsRetriever}. */
	private SvnExternalsRetriever(String basePath, SVNRepository repository,
			String pathSuffix, long revision,
			SvnRepositoryExecutor repositoryExecutor,
			IncludeExcludeAntPatternSupport externalsPatternSupport,
			Predicate<String> canSubPathsBeIncluded, ILogger logger) {
		super(repository, revision, repositoryExecutor);
		this.workingCopyPath = basePath;
		this.pathSuffix = pathSuffix;
		this.externalsPatternSupport = externalsPatternSupport;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.logger = logger;
	}

	/**
	 * Returns all externals from the path within a remote SVN repository.
	 * 
	 * @param basePath the local path of the working copy which is indexed (can
	 *        be <code>null</code> or empty to indicate, that the same path in
	 *        the index and the local working copy are meant!). For example,
	 *        <code>/abc/def</code> means that the file
	 *        <code>/repo_path/abc/def/hij.txt</code> does be indexed into a
	 *        file called <code>def/hij.txt</code>, when using this local path.
	 * @param pathSuffix path suffix in the repository (without the trailing
	 *        slash). For example, the svnUrl is <code>http://server/svn/repo</code>,
	 *        while the base path is <code>/trunk/test</code>. The path suffix must be
	 *        <code>/trunk/test</code>, whereas in the both <code>trunk</code> and
	 *        <code>test</code> are directories.
	 * @param recursive indicate whether recursive retrieval of externals is
	 * 				performed (as specified with svn:externals). Recursive handling
	 * 				stops as soon as it would leave the space governed by the
	 * 				crawl-includes/excludes patterns.
	 * @param externalsPatternSupport a pattern to include external folders in
	 *        detection or to explicitly exclude external folders from crawling
	 * @param canSubPathsBeIncluded stateful predicate which returns true if sub paths of a directory path should be
	 * 				included in the index. This is called with increasing paths, and can be false only if all increasing
	 * 				paths from this response will be false, too. It is there for performance, usually also subpaths
	 * 				containing included files will be evaluated to false, and bigger parts of the svn tree can thus be
	 * 				skipped.
	 * @param logger {@link ILogger} to log warnings for externals which are
	 * 				unable to be resolved.
	 */
	public static List<SvnExternalTarget> getExternalsRemote(String basePath,
			SVNRepository repository, String pathSuffix, long revision,
			boolean recursive, SvnRepositoryExecutor repositoryExecutor,
			IncludeExcludeAntPatternSupport externalsPatternSupport,
			Predicate<String> canSubPathsBeIncluded, ILogger logger)
			throws SVNException {

		SvnExternalsRetriever retriever = new SvnExternalsRetriever(basePath,
				repository, pathSuffix, revision, repositoryExecutor,
				externalsPatternSupport, canSubPathsBeIncluded, logger);
		// MAX_VALUE makes recursion effectively unbounded; each directory level lowers it by one.
		int recursionDepth = Integer.MAX_VALUE;
		if (!recursive) {
			/*
			 * 0 as initial value of recursionDepth makes sure that only the
			 * top-level props are read (see crawlExternalsTask)
			 */
			recursionDepth = 0;
		}
		// Crawling starts at the repository suffix, which convertToWorkingCopyPath maps onto the
		// working copy base path.
		retriever.crawlExternals(pathSuffix, recursionDepth);
		// block until all requests are finished
		retriever.waitForTasks();
		// Only returned after waitForTasks, so every submitted task, including nested ones, has
		// already been added to the list.
		return retriever.externals;
	}

	/**
	 * Recursively search through all directories in an URL and add all found
	 * external definitions to {@link #externals}. Uses
	 * {@link #crawlExternalsTask}.
	 * 
	 * @param path Uniform path (not stripped or trailing with /).
	 * @param recursionDepth when this gets 0 no more recursion will be
	 *        performed
	 */
	private void crawlExternals(String path, int recursionDepth) {
		String trimmedBasePath = SvnExternalTarget.trimSlashes(path);
		futures.add(repositoryExecutor.submit(
				repo -> crawlExternalsTask(repo,
						trimmedBasePath, recursionDepth), repository));
	}

	/** Crawls this entire path and collects all svn:externals properties. */
	private Void crawlExternalsTask(SVNRepository repo, String path,
			int recursionDepth) throws SVNException {
		List<SVNDirEntry> entries = new ArrayList<>();
		SVNProperties props = new SVNProperties();

		try {
			// Depth 1 fetches the properties and the direct children only; nested directories are
			// submitted as new tasks.
			repo.getDir(path, revision, props, 1, entries);
		} catch (SVNException e) {
			// A missing directory is logged and skipped instead of failing the whole crawl.
			logger.warn("Found non existing external: " + path + " in "
					+ repo.getLocation().toDecodedString() + " for revision "
					+ revision);
			return null;
		}

		// Properties are read even at depth 0, so a non-recursive crawl still picks up the
		// top-level externals.
		processExternals(props.getStringValue("svn:externals"), path, repo);

		/*
		 * check if the existence of the current directory (or at least of some
		 * parent of it) and therefore also recursion into it is vital. This is
		 * checked by looking at the max(!) check-includes patterns.
		 */
		String workingCopyPath = convertToWorkingCopyPath(path);
		// Descent stops once neither the externals patterns nor the sub path predicate can match
		// anything below this path.
		if (recursionDepth > 0
				&& externalsPatternSupport.canSubPathsBeIncluded(workingCopyPath)
				&& canSubPathsBeIncluded.test(workingCopyPath)) {
			for (SVNDirEntry entry : entries) {
				String externalPath = entry.getName();
				if (!StringUtils.isEmpty(path)) {
					externalPath = path + "/" + externalPath;
				}

				if (entry.getKind() == SVNNodeKind.DIR) {
					crawlExternals(externalPath, recursionDepth - 1);
				}
			}
		}

		return null;
	}

	/**
	 * Processes externals expressed by the svn:externals property.
	 * 
	 * @param externals The value of the svn:externals property. May be
	 *        <code>null</code>.
	 * @param path Uniform path (not stripped of trailing/leading slash). Path
	 *        to the containing folder
	 * 		of the svn:external property.
	 */
	private void processExternals(String externals, String path,
			SVNRepository repo) throws SVNException {

		String workingCopyPath = convertToWorkingCopyPath(path);

		// relative paths may not be resolved in an empty folder as we cannot
		// distinguish between its own URL and a (possible) virtual one!
		if (workingCopyPath.isEmpty()) {
			// An empty path is replaced by "." so that pattern matching still gets a non-empty
			// path.
			workingCopyPath = ".";
		}
		if (!StringUtils.isEmpty(externals)
				&& externalsPatternSupport.isIncluded(workingCopyPath)
				&& canSubPathsBeIncluded.test(workingCopyPath)) {
			// Relative external definitions are resolved against the URL of the folder that holds
			// the property.
			SVNURL propertyContainingUrl = repo.getLocation()
					.appendPath(path, false);

			try {
				parseExternals(propertyContainingUrl, externals, repo);
			} catch (SVNException e) {
				// A malformed property only loses that folder's externals and is not fatal.
				logger.warn("Ignoring invalid svn:externals properties at "
						+ propertyContainingUrl.toDecodedString()
						+ " in revision " + revision + ".");
			}
		}
	}

	/**
	 * Converts a repository path to a path in the local working copy.
	 * 
	 * @param path Uniform path (not stripped of trailing/leading slash).
	 */
	private String convertToWorkingCopyPath(String path) {
		String workingCopyPath = UniformPathUtils.concatenate(
				this.workingCopyPath,
				StringUtils.stripPrefix(
						StringUtils.stripPrefix(path, pathSuffix), "/"));
		return workingCopyPath;
	}

	/**
	 * Parse the value of the svn:external property. <br>
	 * Sample format of the svn:external property is:<br>
	 * 
	 * <pre>
	 * # comment
	 * local-dir         [&lt;peg revision&gt;] &lt;url&gt;
	 * local-dir http://files.example/filename.txt [&lt;peg revision&gt;]
	 * http://repository.example/some/path local-dir [&lt;peg revision&gt;]
	 * relative/path local-dir [&lt;peg revision&gt;]
	 * 
	 * -local-dir http://repository.example/some/path [&lt;pegrevision&gt;]
	 * </pre>
	 * 
	 * @param propertyContainingUrl The URL of the parent where the property is
	 *        defined.
	 * @param externalsValue The value of the svn:external property.
	 */
	private void parseExternals(SVNURL propertyContainingUrl,
			String externalsValue, SVNRepository repositorey) throws SVNException {
		SVNExternal[] svnExternals = SVNExternal.parseExternals(null,
				externalsValue);

		for (SVNExternal svnExternal : svnExternals) {
			// Each definition is retried and skipped on its own, so one unreachable external does
			// not drop the others.
			SVNUtils.runWithRetry(
					() -> parseExternal(svnExternal, propertyContainingUrl,
							repositorey),
					e -> logger
							.warn("Had error while resolving external '"
									+ svnExternal + "' in "
									+ propertyContainingUrl + " at revision "
									+ revision
									+ ". Retrying to see if this is a temporary failure."),
					e -> logger
							.warn("Had error while resolving external '"
									+ svnExternal + "' in "
									+ propertyContainingUrl + " at revision "
									+ revision + ". Skipping external."));
		}
	}

	/** Parse a single svn external and adds it to the set of externals. */
	private void parseExternal(SVNExternal svnExternal,
			SVNURL propertyContainingUrl, SVNRepository repo)
			throws SVNException {
		SVNURL url = svnExternal.resolveURL(repo.getLocation(),
				propertyContainingUrl);
		String path = UniformPathUtils.concatenate(
				propertyContainingUrl.toString(), svnExternal.getPath());
		// Removes the URL of the crawl base, which leaves the local path relative to it.
		path = path.replace(repo.getLocation().appendPath(pathSuffix, false)
				.toDecodedString(), "");

		String serverRoot = getRepositoryRootUrl(repo.getAuthenticationManager(),
				url);
		// The server root has a trailing slash, so the remainder has no leading slash.
		String subPath = url.toString().replace(serverRoot, "");
		long revision = svnExternal.getPegRevision().getNumber();
		// A peg revision that is not set gives a negative number, which is mapped to NO_REVISION.
		if (revision < 0) {
			revision =  SvnExternalsInfo.NO_REVISION;
		}
		externals.add(new SvnExternalTarget(path, serverRoot, subPath, revision));
	}

	/**
	 * Determines the root url of the repository at the given URL.
	 * 
	 * <p>
	 * The repository requires access to the URL.
	 */
	private static String getRepositoryRootUrl(
			ISVNAuthenticationManager authenticationManager, SVNURL url)
			throws SVNException {

		// A separate session is opened because the external may live in another repository with a
		// different root.
		SVNRepository repo = SVNUtils.createRepository(url, null, null);
		repo.setAuthenticationManager(authenticationManager);
		String rootUrl = SVNUtils.determineRepositoryRoot(repo, true).toDecodedString();
		// The session is closed only on success; an exception from determineRepositoryRoot skips
		// this call.
		repo.closeSession();

		return rootUrl;
	}

}
