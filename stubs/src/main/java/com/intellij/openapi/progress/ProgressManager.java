// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.progress;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/** Runs tasks on their own daemon threads. */
public class ProgressManager {

	private static final ProgressManager INSTANCE = new ProgressManager();

	/** Tasks started and not yet finished (onFinished not yet run). */
	private final AtomicInteger running = new AtomicInteger();

	/** The indicators of the tasks running on their threads. */
	private final Map<Thread, ProgressIndicator> indicators = new ConcurrentHashMap<>();

	/** The progress manager. */
	public static ProgressManager getInstance() {
		return INSTANCE;
	}

	/** Runs the task on a new thread; onThrowable and onFinished follow on the event thread. */
	public void runProcessWithProgressAsynchronously(Task.Backgroundable task, ProgressIndicator indicator) {
		running.incrementAndGet();
		Thread thread = new Thread(() -> {
			Throwable failure = null;
			indicators.put(Thread.currentThread(), indicator);
			indicator.start();
			try {
				task.run(indicator);
			} catch (Throwable e) {
				// Any throwable, cancellation included, reaches onThrowable; the platform sends
				// cancellation to onCancel instead.
				failure = e;
			} finally {
				indicators.remove(Thread.currentThread());
				indicator.stop();
			}
			Throwable error = failure;
			SwingUtilities.invokeLater(() -> {
				try {
					if (error != null) {
						task.onThrowable(error);
					}
					task.onFinished();
				} finally {
					running.decrementAndGet();
				}
			});
		}, String.valueOf(task.getTitle()));
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Waits (for the host) until the event thread has run what was queued and no task runs any more, also tasks
	 * started on the event thread meanwhile.
	 */
	public void awaitIdle() throws InterruptedException, InvocationTargetException {
		do {
			SwingUtilities.invokeAndWait(() -> {
			});
			while (running.get() > 0) {
				Thread.sleep(20);
			}
			SwingUtilities.invokeAndWait(() -> {
			});
		} while (running.get() > 0);
	}

	/**
	 * Waits (for the host) up to the given time for the running tasks to end, then cancels those still running, as a
	 * user's click on Cancel of their progress does; the stand-in also interrupts their threads, as nothing else ends a
	 * task that sleeps between its polls.
	 */
	public void cancelAfter(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (running.get() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		indicators.forEach((thread, indicator) -> {
			indicator.cancel();
			thread.interrupt();
		});
	}
}
