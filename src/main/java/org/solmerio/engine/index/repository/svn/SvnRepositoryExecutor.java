/*
 * Runs SVN queries on a thread pool, giving each task a repository session that is created from
 * the caller's repository and then reused through a cache keyed by repository location. submit
 * records the caller repository's location and authentication manager, and the worker obtains or
 * creates the matching session before applying the task. An SVNException from a task is returned
 * in the result pair instead of being thrown. close stops the executor and closes the session of
 * every repository that was created.
 */
package org.solmerio.engine.index.repository.svn;

import java.io.Closeable;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.solmerio.lib.commons.cache4j.ThreadLocalCache;
import org.solmerio.lib.commons.cache4j.backend.ECachingStrategy;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * An executor for {@link SVNRepository}.
 */
/* package */class SvnRepositoryExecutor implements Closeable {

	/** The number of threads to run in parallel. */
	private static final int THREAD_COUNT = Integer
			.parseInt(System.getProperty("com.melnevo.svn.thread-count", "4"));

	/** The executor. */
	private final ExecutorService executor;

	/** The created repositories. */
	private final Set<SVNRepository> createdRepositories = new IdentityHashSet<>();

	/** The repository cache. */
	private final ThreadLocalCache<SvnRepositoryInformation, SVNRepository, SVNException> repositoryCache = new ThreadLocalCache<>(
			SvnRepositoryExecutor.class.getName(),
			(SvnRepositoryInformation information) -> createCachedRepository(information),
			ECachingStrategy.UNLIMITED.getBackend(0));

	/**
	 * Ctor.
	 */
	public SvnRepositoryExecutor() {
		// A configured count of 1, 0 or below gives a single worker thread, while the default "4"
		// gives a fixed pool of four threads.
		if (THREAD_COUNT <= 1) {
			executor = Executors.newSingleThreadExecutor();
		} else {
			executor = Executors.newFixedThreadPool(THREAD_COUNT);
		}
	}

	/**
	 * Submits a task.
	 */
	public <T> Future<Pair<T, SVNException>> submit(
			CollectionUtils.FunctionWithException<SVNRepository, T, SVNException> task, SVNRepository repository) {
		// Location and authentication manager are read on the submitting thread, and the lambda
		// captures only this information, not the caller's repository.
		SvnRepositoryInformation information = new SvnRepositoryInformation(repository);
		return executor.submit(() -> {
			try {
				SVNRepository localRepository = repositoryCache.obtain(information);
				return new Pair<>(task.apply(localRepository), null);
			} catch (SVNException exception) {
				return new Pair<>(null, exception);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		executor.shutdown();
		// Every repository in the registry is closed, including ones created by different worker
		// threads.
		for (SVNRepository repository : createdRepositories) {
			repository.closeSession();
		}
	}

	/**
	 * Creates the cached repository.
	 */
	private SVNRepository createCachedRepository(SvnRepositoryInformation information) throws SVNException {
		return information.createRepository(createdRepositories);
	}

	/**
	 * Information needed for the creation of {@link SVNRepository}s.
	 */
	private static class SvnRepositoryInformation {
		/** The location. */
		private final String location;

		/** The authentication manager. */
		private final ISVNAuthenticationManager authenticationManager;

		/** Ctor. */
		public SvnRepositoryInformation(SVNRepository repository) {
			location = repository.getLocation().toDecodedString();
			authenticationManager = repository.getAuthenticationManager();
		}

		/** Creates a repository. */
		public SVNRepository createRepository(Collection<SVNRepository> repositoryRegistry) throws SVNException {
			SVNRepository repository = SVNUtils.createRepository(location, null, null);
			repository.setAuthenticationManager(authenticationManager);
			// The registry is a non-synchronized set that worker threads write to concurrently, so
			// adds are guarded by its monitor.
			synchronized (repositoryRegistry) {
				repositoryRegistry.add(repository);
			}
			return repository;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// Equality uses only the location, so two repositories at the same location with
			// different authentication managers map to one cached session.
			return location.hashCode();
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SvnRepositoryInformation)) {
				return false;
			}
			return location.equals(((SvnRepositoryInformation) obj).location);
		}
	}
}
