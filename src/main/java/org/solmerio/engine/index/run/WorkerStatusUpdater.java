package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class with one instance per message broker, used to persist worker and job
 * information.
 * 
 */
public class WorkerStatusUpdater {

	/** The message broker channel for sending worker heartbeats. */
	static final String WORKER_HEART_BEAT_CHANNEL = "worker-heart-beat";

	/** Separator for the worker IDs in a heartbeat message. */
	static final String WORKER_SEPARATOR = ",";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Cache for instances. */
	private static final Map<IMessageBroker, WorkerStatusUpdater> INSTANCE_BY_BROKER = new IdentityHashMap<>();

	/** The associated index. */
	private final WorkerIndex workerIndex;

	/** The associated message broker. */
	private IMessageBroker messageBroker;

	/** List of worker status which must be refreshed regularly. */
	private final List<WorkerStatus> statusList = new ArrayList<>();

	/** Private constructor ensures singleton behavior. */
	private WorkerStatusUpdater(WorkerIndex workerIndex, IMessageBroker messageBroker) {
		this.workerIndex = workerIndex;
		this.messageBroker = messageBroker;

		// Two threads keep the heartbeat and persisting from blocking each other. Daemon threads
		// do not keep the JVM alive.
		ScheduledExecutorService service = Executors.newScheduledThreadPool(2, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setName("Worker status update thread");
				thread.setDaemon(true);
				thread.setPriority(Thread.NORM_PRIORITY + 1);
				return thread;
			}
		});

		// The heartbeat runs at a fixed rate from time zero. Persisting also runs at a fixed rate
		// with a 1 s offset, so store time does not widen the gap between refreshes.
		service.scheduleAtFixedRate(this::sendHeartBeat, 0, 5, TimeUnit.SECONDS);
		service.scheduleAtFixedRate(this::persistStatus, 1, 5, TimeUnit.SECONDS);
	}

	/** Returns the (cached) instance of this class. */
	public static synchronized WorkerStatusUpdater getInstance(WorkerIndex workerIndex,
			IMessageBroker messageBroker) {

		// Brokers are keyed by identity, so each broker instance gets one updater. For an existing
		// broker, the workerIndex of later calls is ignored.
		WorkerStatusUpdater instance = INSTANCE_BY_BROKER.get(messageBroker);
		if (instance == null) {
			instance = new WorkerStatusUpdater(workerIndex, messageBroker);
			INSTANCE_BY_BROKER.put(messageBroker, instance);
		}
		return instance;
	}

	/** Adds a {@link WorkerStatus} as managed by this class. */
	public void addManagedStatus(WorkerStatus status) {
		// statusList is guarded by its own monitor, which both scheduled tasks also lock.
		synchronized (statusList) {
			statusList.add(status);
		}
	}

	/**
	 * Sends a message about the workers managed by this updater on the
	 * heartbeat channel.
	 */
	private void sendHeartBeat() {
		String allWorkerIds;
		synchronized (statusList) {
			// For example, workers w1 and w2 give "w1,w2".
			allWorkerIds = StringUtils.concat(CollectionUtils.map(statusList, WorkerStatus::getWorkerId),
					WORKER_SEPARATOR);
		}

		// Avoid sending empty message
		if (!allWorkerIds.isEmpty()) {
			messageBroker.sendMessage(WORKER_HEART_BEAT_CHANNEL, allWorkerIds);
		}
	}

	/** Refreshes the status of all workers managed by this updater. */
	private void persistStatus() {
		synchronized (statusList) {
			// Timestamps are refreshed before publishing, and the lock is held through the store
			// write, so concurrent additions wait.
			statusList.forEach(ProcessStatusBase::updateLastRefreshed);

			try {
				workerIndex.getWorkerStatusAccess().publishStatus(statusList);
			} catch (StorageException e) {
				// The error is only logged, because an exception escaping a scheduled task would
				// cancel all its later runs.
				LOGGER.error("Lost connection to store: " + e.getMessage(), e);
			}
		}
	}

}
