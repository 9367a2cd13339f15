package org.solmerio.engine.index.repository.svn;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.solmerio.lib.commons.collections.Pair;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * A base class for SVN query tasks.
 */
abstract class SvnQueryTaskBase {

	/** The repository to query. */
	protected final SVNRepository repository;

	/** The revision to query. */
	protected final long revision;

	/** The repositoryExecutor to use. */
	protected final SvnRepositoryExecutor repositoryExecutor;

	/**
	 * Futures for all sub tasks. Any exception thrown by those tasks will be automatically rethrown in
	 * {@link Future#get()}. We use a thread safe queue, as sub tasks will enqueue their own sub tasks here potentially
	 * concurrently.
	 */
	protected final Queue<Future<Pair<Void, SVNException>>> futures = new ConcurrentLinkedQueue<>();

	/** Constructor. */
	protected SvnQueryTaskBase(SVNRepository repository, long revision, SvnRepositoryExecutor repositoryExecutor) {
		this.repository = repository;
		this.revision = revision;
		this.repositoryExecutor = repositoryExecutor;
	}

	/**
	 * Waits for all sub tasks.
	 */
	protected void waitForTasks() throws SVNException {
		while (!futures.isEmpty()) {
			// A sub task may add new futures while this loop runs. Polling until the queue is
			// empty also waits for those.
			Future<Pair<Void, SVNException>> future = futures.poll();
			try {
				SVNException exception = future.get().getSecond();
				if (exception != null) {
					// The first SVN failure stops the wait, and the futures still in the queue are
					// not awaited.
					throw exception;
				}
			} catch (InterruptedException | ExecutionException e) {
				// Tasks catch SVNException themselves and return it in the pair, so any other
				// failure is treated as a programming error.
				throw new AssertionError("Unexpected exception: " + e.getMessage(), e);
			}
		}
	}
}
