package org.solmerio.lib.commons.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Decorates an {@link ExecutorService} so that every task is wrapped by a {@link Wrapper} when it is handed over (in
 * the submitting thread) and runs wrapped in the delegate. This allows, e.g., to carry thread-local context of the
 * submitting thread over to the executing thread.
 * <p>
 * All tasks reach the delegate through {@link #execute(Runnable)}: submitted callables and runnables are first turned
 * into futures (as by {@link AbstractExecutorService}), which are then wrapped. Tasks returned by
 * {@link #shutdownNow()} are unwrapped again.
 */
public class TaskWrappingExecutorService extends AbstractExecutorService {

	/** The executor service that runs the wrapped tasks. */
	private final ExecutorService delegate;

	/** Wraps and unwraps the tasks. */
	private final Wrapper wrapper;

	/** Constructor. */
	public TaskWrappingExecutorService(ExecutorService delegate, Wrapper wrapper) {
		this.delegate = delegate;
		this.wrapper = wrapper;
	}

	/** Wraps the command and hands it to the delegate. */
	@Override
	public void execute(Runnable command) {
		delegate.execute(wrapper.wrap(command));
	}

	@Override
	public void shutdown() {
		delegate.shutdown();
	}

	/** Shuts the delegate down and returns its never started tasks, unwrapped. */
	@Override
	public List<Runnable> shutdownNow() {
		List<Runnable> notStarted = delegate.shutdownNow();
		List<Runnable> result = new ArrayList<>(notStarted.size());
		for (Runnable runnable : notStarted) {
			result.add(wrapper.unwrap(runnable));
		}
		return result;
	}

	@Override
	public boolean isShutdown() {
		return delegate.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return delegate.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return delegate.awaitTermination(timeout, unit);
	}

	/**
	 * Wraps tasks before they are executed and unwraps them again. Unwrapping is only applied to tasks created by
	 * wrapping.
	 */
	public interface Wrapper {

		/** Wraps the given callable. */
		<T> Callable<T> wrap(Callable<T> callable);

		/** Returns the callable that was wrapped to obtain the given one. */
		<T> Callable<T> unwrap(Callable<T> callable);

		/** Wraps the given runnable. */
		Runnable wrap(Runnable runnable);

		/** Returns the runnable that was wrapped to obtain the given one. */
		Runnable unwrap(Runnable runnable);
	}
}
