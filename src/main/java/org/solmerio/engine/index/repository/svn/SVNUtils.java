package org.solmerio.engine.index.repository.svn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.ISVNSession;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.core.wc2.SvnList;
import org.tmatesoft.svn.core.wc2.SvnOperationFactory;
import org.tmatesoft.svn.core.wc2.SvnTarget;

/**
 * SVN specific utility methods.
 */
public class SVNUtils {

	/**
	 * Whenever an SVN operation returns a retryable error, the operation is repeated after this delay (but at most
	 * {@link #MAX_RETRIES} times).
	 */
	private static final int RETRY_DELAY_SECONDS = 10;

	/**
	 * The number of retries that will be attempted if an operation fails with a non-fatal error.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * Maximum size of the root repository cache.
	 */
	private static final int ROOT_REPOSITORY_CACHE_SIZE = 200;

	/**
	 * Whenever a repository URL is known to have root access, this is stored in here.
	 */
	private static Map<String, SVNURL> ROOT_REPOSITORY_CACHE = Collections
			.synchronizedMap(new LinkedHashMap<String, SVNURL>(ROOT_REPOSITORY_CACHE_SIZE * 2, 0.6f, true) {

				/** {@inheritDoc} */
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, SVNURL> eldest) {
					// With access order enabled in the constructor, the eldest entry is the least
					// recently read or written one, so the map acts as an LRU cache capped at 200
					// entries.
					return size() > ROOT_REPOSITORY_CACHE_SIZE;
				}

			});

	/** Creates the repository object for the specified URL. */
	public static SVNRepository createRepository(SVNURL repositoryUrl, String username, String password)
			throws SVNException {
		// The protocol factories have to be registered before SVNRepositoryFactory.create,
		// otherwise it cannot resolve http, https, svn, svn+ssh or file URLs.
		initializeProtocols();
		SVNRepository svnRepository = SVNRepositoryFactory.create(repositoryUrl, ISVNSession.KEEP_ALIVE);
		File conf = SVNWCUtil.getDefaultConfigurationDirectory();
		ISVNAuthenticationManager sam;
		if (username != null) {
			// A null password becomes an empty char array, so a username given without a password
			// still builds an authentication manager.
			char[] passwordValue = new char[0];
			if (password != null) {
				passwordValue = password.toCharArray();
			}
			sam = SVNWCUtil.createDefaultAuthenticationManager(conf, username, passwordValue, false);
		} else {
			// With no username, the default manager still reads credentials from the default
			// configuration directory.
			sam = SVNWCUtil.createDefaultAuthenticationManager(conf, null, new char[0], false);
		}
		svnRepository.setAuthenticationManager(sam);
		return svnRepository;
	}

	/**
	 * Returns the commit timestamp of the given revision, or -1 if no revision is given or no date is known for it.
	 */
	public static long obtainTimestampForRevision(Long revision, SVNRepository repository) throws RepositoryException {

		// A null revision means there is no revision to look up, so -1 is returned without
		// contacting the server.
		if (revision == null) {
			return -1;
		}
		try {
			CollectingSvnLogEntryHandler handler = new CollectingSvnLogEntryHandler();
			// Asks for at most one entry covering exactly the one revision; an empty path array
			// selects the repository location itself.
			repository.log(new String[] {}, revision, revision, false, false, 1, handler);
			Optional<SVNLogEntry> startEntry = handler.getFirstEntry();
			if (startEntry.isPresent() && startEntry.get().getDate() != null) {
				return startEntry.get().getDate().getTime();
			}
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
		return -1;
	}

	/**
	 * Create a repository connection for a given repository URL definition.
	 *
	 * @param repositoryUrl The url to create.
	 * @param username Optional username for authentication. May be null.
	 * @param password Optional password for authentication. May be null.
	 * @return the repository representing the location
	 * @throws SVNException
	 */
	public static SVNRepository createRepository(String repositoryUrl, String username, String password)
			throws SVNException {
		return createRepository(SVNURL.parseURIEncoded(repositoryUrl), username, password);
	}

	/** Returns whether the given path is a file. */
	public static boolean isFile(SVNLogEntryPath entryPath, long revision, SVNRepository repository) {
		SVNNodeKind kind = entryPath.getKind();
		return kind == SVNNodeKind.FILE || kind == SVNNodeKind.UNKNOWN && fileExists(entryPath.getPath(), revision,
				repository);
	}

	/**
	 * Returns true if the path exists.
	 */
	public static boolean fileExists(String entryPath, long revision, SVNRepository repository) {
		try {
			return repository.checkPath(entryPath, revision) == SVNNodeKind.FILE;
		} catch (SVNException e) {
			return false;
		}
	}

	/**
	 * Returns true if the directory exists.
	 */
	public static boolean directoryExists(String entryPath, long revision, SVNRepository repository) {
		try {
			return repository.checkPath(entryPath, revision) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			return false;
		}
	}

	/**
	 * Returns whether the given path is a directory.
	 */
	public static boolean isDirectory(SVNLogEntryPath entryPath, long revision, SVNRepository repository) {
		try {
			SVNNodeKind kind = entryPath.getKind();
			return kind == SVNNodeKind.DIR || kind == SVNNodeKind.UNKNOWN && repository.checkPath(entryPath.getPath(),
					revision) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			return false;
		}
	}

	/**
	 * Returns the URI of the {@link SVNRepository} with a trailing {@code '/'}.
	 */
	public static String getSVNRepositoryLocation(SVNRepository repository) {
		return repository.getLocation().toDecodedString() + '/';
	}

	/**
	 * Obtains the binary content of the {@link SVNDirEntry} for the given revision. This returns a byte[] from which an
	 * InputStream (e.g., {@code ByteArrayInputStream}) can be obtained.
	 *
	 * @param revision
	 *            will take the HEAD revision if negative.
	 */
	public static byte[] getBinaryContent(String resourceName, long revision, SVNRepository repository)
			throws SVNException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			repository.getFile(resourceName, revision, null, baos);
			return baos.toByteArray();
		} catch (IOException e) {
			// ByteArrayOutputStream does no real I/O, so the IOException from closing it is not
			// expected here.
			throw new AssertionError("Can never happen, as we are in memory!", e);
		}
	}

	/**
	 * Let SVN determine the revision closest to the given timestamp. This approximates the revision if no exactly
	 * matching revision can be found.
	 *
	 * @param repository The repository connection.
	 * @param timestamp The timestamp.
	 * @return The revision which is closest to the given timestamp from below.
	 */
	public static long getRevisionForTimestamp(SVNRepository repository, long timestamp) throws SVNException {
		// Adding 1 ms lets a commit made exactly at the timestamp count as at or before it;
		// getDatedRevision returns the youngest revision at or before the given date.
		long revision = repository.getDatedRevision(new Date(timestamp + 1L));

		if (revision == 0L) {
			// when the initial revision is returned, there is no previous
			// revision.
			return 0L;
		}

		Collection<SVNLogEntry> logEntries;
		try {
			logEntries = repository.log(null, null, revision, revision, false, false);
		} catch (SVNException e) {
			// An FS_NOT_FOUND on an existing revision number is taken to mean the revision is
			// empty, so it is accepted as is.
			if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
				// this can apparently happen if there is an empty revision
				// right after the queried timestamp -- in such cases, just
				// return the revision the repository provided
				return revision;
			}
			throw e;
		}

		if (logEntries.isEmpty()) {
			return revision;
		}

		CCSMAssert.isTrue(logEntries.size() == 1,
				"Expected exactly one log entry for returned revision " + revision + " Entries: " + logEntries);

		SVNLogEntry logEntry = CollectionUtils.getAny(logEntries);
		// If the revision was committed after the timestamp, the previous revision is the one at
		// or before it. Example: timestamp 1000, revision 42 dated 1005, so the result is 41.
		if (logEntry.getDate() != null && logEntry.getDate().getTime() > timestamp) {
			return revision - 1L;
		}
		return revision;
	}

	/**
	 * @return the timestamp of the given SVN revision.
	 */
	public static Optional<Long> convertRevisionToTimestamp(String revision, SVNRepository repository)
			throws RepositoryException {

		// An empty string and "0" both map to "no timestamp" rather than an error, since revision
		// 0 holds no commit.
		if (StringUtils.isEmpty(revision) || revision.equals("0")) {
			return Optional.empty();
		}

		try {
			long integerRevision = Long.parseLong(revision);
			Optional<SVNLogEntry> firstLogEntryByRevision = getFirstLogEntryByRevision(repository, integerRevision);

			// If an entry exists but has no date, that is reported apart from a missing entry so
			// the two errors can be told apart.
			if (firstLogEntryByRevision.filter(entry -> entry.getDate() == null).isPresent()) {
				throw new RepositoryException("No date set on revision " + revision + " on repository "
						+ repository.getLocation().toDecodedString());
			}

			Optional<Long> timestamp = firstLogEntryByRevision.map(entry -> entry.getDate().getTime());
			if (!timestamp.isPresent()) {
				throw new RepositoryException("Invalid revision " + integerRevision + " provided for URL "
						+ repository.getLocation().toDecodedString());
			}
			return timestamp;
		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid revision number: " + revision);
		} catch (SVNException e) {
			throw new RepositoryException("Invalid revision number: " + revision, e);
		}
	}

	/**
	 * @return the first log entry of the given repository whose revision is not before the revision determined for
	 *         the given start timestamp.
	 */
	public static Optional<SVNLogEntry> getFirstLogEntry(SVNRepository repository, long startTimestamp)
			throws RepositoryException {
		try {
			// Revision 0 has no log entry, so the search starts at revision 1 or later.
			long startRevision = Math.max(1, getRevisionForTimestamp(repository, startTimestamp));
			return getFirstLogEntryByRevision(repository, startRevision);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the first existing revision that is not smaller than the given start revision. */
	public static Optional<SVNLogEntry> getFirstLogEntryByRevision(SVNRepository repository, long startRevisionInput)
			throws SVNException {

		ArrayList<SVNLogEntry> entries = new ArrayList<>();
		/* After each iteration in which the queried range does not exist, we continue with a smaller or larger
		 * range. */
		long startRevision = startRevisionInput;
		// latestRevision is the upper bound while moving forward; when a range fails it is lowered
		// to the end of that range.
		long latestRevision = repository.getLatestRevision();
		long endRevision = latestRevision;

		/* Search first existing revision in smaller increments. If this exceeds the latest revision of the
		 * repository, we have reached the end */
		while (endRevision >= startRevision) {
			try {
				// A limit of 1 returns only the oldest entry in [startRevision, endRevision];
				// strictNodeHistory=true stops copy history from being followed.
				repository.log(new String[] { "" }, startRevision, endRevision, false, true, 1,
						new ISVNLogEntryHandler() {
							@Override
							public void handleLogEntry(SVNLogEntry logEntry) {
								entries.add(logEntry);
							}
						});
			} catch (SVNException e) {
				SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
				if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
					// Reduce the upper limit
					latestRevision = endRevision;
					// The range is halved toward startRevision, and always shrinks by at least
					// one. Example: start 10, end 30 gives a new end of 20.
					endRevision = Math.min(endRevision - 1, startRevision + (endRevision - startRevision) / 2);
					continue;
				}
				throw e;
			}

			if (entries.isEmpty()) {
				// No entry was found in [start, end], so the search moves past end and widens by
				// half of the distance left to latestRevision, by at least one.
				startRevision = endRevision + 1;
				endRevision = Math.min(endRevision + 1, endRevision + (latestRevision - endRevision) / 2);
			} else {
				return Optional.of(entries.get(0));
			}
		}

		// This is reached only when the window is used up without finding any log entry.
		throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND));
	}

	/**
	 * Helper runnable that can throw a {@link SVNException}.
	 */
	@FunctionalInterface
	public static interface ISvnRunnable {
		/** Run the runnable. May throw a {@link SVNException}. */
		public void run() throws SVNException;
	}

	/** Runs the given operation with the ability to retry on failure. */
	public static void runWithRetry(ISvnRunnable runnable, Consumer<SVNException> warningHandler,
			CollectionUtils.ConsumerWithException<SVNException, SVNException> fatalHandler) throws SVNException {
		int retriesLeft = MAX_RETRIES;
		// MAX_RETRIES counts total attempts including the first, so 3 means at most two retries.
		while (retriesLeft > 0) {
			--retriesLeft;
			try {
				runnable.run();
				return;
			} catch (SVNException svne) {
				// Certain error codes are fatal and will therefore not trigger a retry
				if (isFatal(svne) || retriesLeft <= 0) {
					// The fatal handler also takes the last failure once the attempts run out; its
					// own exception propagates to the caller.
					fatalHandler.accept(svne);
					return;
				}
				// warn about the issue but retry
				warningHandler.accept(svne);
				// wait before retrying
				ThreadUtils.sleep(RETRY_DELAY_SECONDS * 1000);
			}
		}
	}

	/** Returns {@code true} if the given {@link SVNException} is fatal. */
	private static boolean isFatal(SVNException e) {
		// FS_NOT_FOUND will not go away on retry, so it is treated as final.
		SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
		// 160013: File not found
		return errorCode == SVNErrorCode.FS_NOT_FOUND;
	}

	/**
	 * Determines the repository root URL to use. Always returns the most shallow directory that can be fully accessed.
	 *
	 * @param repository The repository to check for accessibility.
	 * @param forceConnection Whether to force the repository root retrieval.
	 * @return The last repository URL that allows for complete access.
	 */
	public static SVNURL determineRepositoryRoot(SVNRepository repository, boolean forceConnection)
			throws SVNException {
		// cache key combines location and authentication manager
		String hashKey = getSVNRepositoryLocation(repository) + ":" + System.identityHashCode(repository.getAuthenticationManager());

		// check if cached first
		SVNURL rootUrl = ROOT_REPOSITORY_CACHE.get(hashKey);
		// The cache key includes the identity of the authentication manager, because different
		// credentials may be able to reach different roots.
		if (rootUrl != null) {
			return rootUrl;
		}

		// try to get root first
		rootUrl = repository.getRepositoryRoot(forceConnection);
		if (hasUrlAccess(rootUrl, repository.getAuthenticationManager())) {
			ROOT_REPOSITORY_CACHE.put(hashKey, rootUrl);
			return rootUrl;
		}

		// split up the location relative to the root
		String localLocation = StringUtils.stripPrefix(repository.getLocation().toDecodedString(),
				rootUrl.toDecodedString() + "/");
		// Each path segment below the root is appended in turn, so the first accessible ancestor,
		// the shallowest, is the one returned.
		String[] localPathParts = localLocation.split("/");

		for (String localPathPart : localPathParts) {
			rootUrl = rootUrl.appendPath(localPathPart, false);

			// if we can access the current location we can abort safely
			if (hasUrlAccess(rootUrl, repository.getAuthenticationManager())) {
				ROOT_REPOSITORY_CACHE.put(hashKey, rootUrl);
				return rootUrl;
			}
		}

		// Reached when no ancestor, including the location itself, passes testConnection.
		throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.CLIENT_FORBIDDEN_BY_SERVER,
				"Seems like the client has no access to " + repository.getLocation().toDecodedString()));
	}

	/** Tests whether we have access to the given URL using the given authentication manager. */
	private static boolean hasUrlAccess(SVNURL url, ISVNAuthenticationManager authenticationManager)
			throws SVNException {
		SVNRepository repository = null;
		try {
			repository = SVNRepositoryFactory.create(url);
			repository.setAuthenticationManager(authenticationManager);
			// Only authentication failures mean "no access"; any other SVNException propagates to
			// the caller.
			repository.testConnection();
		} catch (SVNAuthenticationException e) {
			return false;
		} finally {
			if (repository != null) {
				// The session is closed on every path so the probe repositories do not keep open
				// connections.
				repository.closeSession();
			}
		}

		return true;
	}

	/**
	 * Initialize the svn protocols used.
	 */
	private static void initializeProtocols() {
		// DAVRepositoryFactory.setup() enables HTTP and HTTPS
		DAVRepositoryFactory.setup();
		// SVNRepositoryFactoryImpl.setup() enables svn+ssh and svn
		SVNRepositoryFactoryImpl.setup();
		// FSRepositoryFactory.setup() enables the "file" protocol
		FSRepositoryFactory.setup();
	}

	/**
	 * {@link ISVNLogEntryHandler} that simply collects all entries it is notified about, in the order it was notified.
	 */
	private static class CollectingSvnLogEntryHandler implements ISVNLogEntryHandler {

		/** the list of collected log entries */
		private final List<SVNLogEntry> entries = new ArrayList<>();

		/** {@inheritDoc} */
		@Override
		public void handleLogEntry(SVNLogEntry entry) {
			entries.add(entry);
		}

		/** Returns the first entry that was collected by this handler. */
		public Optional<SVNLogEntry> getFirstEntry() {
			return entries.stream().findFirst();
		}
	}

	/** Obtain the list of files in the directory */
	public static List<String> listFilesInDirectory(final String username, final String password,
			final SVNURL repositoryURL) throws SVNException {

		final List<String> branches = new ArrayList<String>();
		SVNRevision revision = SVNRevision.HEAD;

		SvnOperationFactory operationFactory = new SvnOperationFactory();
		try {
			char[] passwordValue = new char[0];
			if (password != null) {
				passwordValue = password.toCharArray();
			}

			operationFactory.setAuthenticationManager(
					BasicAuthenticationManager.newInstance(username, passwordValue));
			SvnList list = operationFactory.createList();
			// IMMEDIATES lists only the direct children of the URL.
			list.setDepth(SVNDepth.IMMEDIATES);
			list.setRevision(revision);

			list.addTarget(SvnTarget.fromURL(repositoryURL, revision));

			list.setReceiver((target, dirEntry) -> {
				String name = dirEntry.getRelativePath();
				// The listed target itself has an empty relative path and is skipped.
				if (name != null && !name.isEmpty()) {
					branches.add(name);
				}
			});

			list.run();
			return branches;
		} finally {
			operationFactory.dispose();
		}
	}
}
