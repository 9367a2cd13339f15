package org.solmerio.engine.index.run;

import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.IMessageListener;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.BoundedSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Enables creating and processing of messages relevant for the scheduler from off the scheduler itself. These include:
 * <ul>
 * <li>scheduler command messages.</li>
 * <li>scheduling of an externally-started job.</li>
 * <li>scheduling of an externally-started trigger (i.e. a trigger affecting a single project).</li>
 * </ul>
 */
public class SchedulerCommunicator {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Separator used to separate different pieces of information within a string. */
	private static final String SEPARATOR = "#=#";

	/** Channel on which scheduler commands, i.e. commands to the scheduler are communicated */
	static final String COMMAND_CHANNEL = "scheduler-commands";

	/**
	 * Channel on which externally triggered jobs are scheduled. Jobs are sent on this channel as serialized strings
	 * with the format {@code id + SEPARATOR + serializedJob}. This uses an {@link AcknowledgmentListener} to see that
	 * the jobs are received.
	 */
	/* package */static final String EXTERNAL_JOB_SEND_CHANNEL = "scheduler-external-job-send";

	/**
	 * Channel on which the reception of externally triggered jobs is acknowledged. Acknowledgments are simply sent as
	 * strings containing the id of the job acknowledged.
	 */
	/* package */static final String EXTERNAL_JOB_ACK_CHANNEL = "scheduler-external-job-ack";

	/**
	 * Channel used to send externally triggered triggers, i.e. triggers for projects to be scheduled immediately. The
	 * channel contains strings with {@code projectId + SEPARATOR + triggerName}
	 */
	/* package */static final String EXTERNAL_TRIGGER_CHANNEL = "scheduler-external-trigger";

	/**
	 * {@link AcknowledgmentListener}s for the available message brokers, as we cannot assume to only ever have one
	 * message broker connecting to the scheduler
	 */
	private static final Map<IMessageBroker, AcknowledgmentListener> ACKNOWLEDGEMENT_LISTENER_BY_MESSAGE_BROKER = new IdentityHashMap<>();

	/** Send a scheduler command. */
	public static void sendSchedulerCommand(IMessageBroker messageBroker, ESchedulerCommand command) {
		messageBroker.sendMessage(COMMAND_CHANNEL, command.name());
	}

	/**
	 * Send an externally scheduled job over the message broker. The job is re-sent until its reception has been
	 * acknowledged.
	 */
	public static void scheduleExternalJob(IMessageBroker messageBroker, JobDescriptor job) {
		// The process id prefix keeps ids from different processes apart; the random UUID keeps
		// ids unique within one process, so an acknowledgment can only match the job that was
		// sent.
		String id = ProcessIdManager.getProcessId() + "-" + UUID.randomUUID().toString();
		// The listener is fetched before the first send so that it is registered on the
		// acknowledgment channel before any reply can arrive.
		AcknowledgmentListener listener = getAcknowledgmentListener(messageBroker);

		String serializedJob;
		try {
			// The job is encoded as Base64 text, which leaves no raw bytes in the message and
			// keeps the payload free of the separator.
			serializedJob = Base64.getEncoder().encodeToString(StorageUtils.serialize(job));
		} catch (StorageException e) {
			// this should never happen, as job descriptors are serializable!
			throw new AssertionError("Expecting job descriptor to be serializable!", e);
		}

		// The same id is sent on every retry, so the receiver can drop duplicates by id. This loop
		// has no upper bound: if no acknowledgment ever comes, it blocks the caller forever,
		// resending every ten seconds.
		do {
			messageBroker.sendMessage(EXTERNAL_JOB_SEND_CHANNEL, id + SEPARATOR + serializedJob);
		} while (!listener.waitForAcknowledgment(id));

		// and forget again
	}

	/**
	 * Get the {@link AcknowledgmentListener} for the given message broker, generating a new one if necessary.
	 */
	private static AcknowledgmentListener getAcknowledgmentListener(IMessageBroker messageBroker) {
		// The map is an identity map shared by all threads, so lookup and creation must happen
		// under one lock. Otherwise two threads could register two listeners on the same broker.
		synchronized (ACKNOWLEDGEMENT_LISTENER_BY_MESSAGE_BROKER) {
			AcknowledgmentListener result = ACKNOWLEDGEMENT_LISTENER_BY_MESSAGE_BROKER.get(messageBroker);
			if (result == null) {
				result = new AcknowledgmentListener(messageBroker);
				ACKNOWLEDGEMENT_LISTENER_BY_MESSAGE_BROKER.put(messageBroker, result);
			}
			return result;
		}
	}

	/**
	 * Helper to parse a job message.
	 * 
	 * @return a pair of the ID for the tracking for acknowledgement and the de-serialized job.
	 */
	/* package */static Pair<String, JobDescriptor> splitExternalJobMessage(String message) {
		// The limit of 2 splits only at the first separator. The id is built from a process id and
		// a UUID and holds no separator, so everything after it is the payload.
		String[] split = message.split(SEPARATOR, 2);
		try {
			// A message without a separator yields a single element, and split[1] then throws an
			// ArrayIndexOutOfBoundsException rather than the StorageException handled below.
			JobDescriptor job = (JobDescriptor) StorageUtils.deserialize(Base64.getDecoder().decode(split[1]));
			return Pair.createPair(split[0], job);
		} catch (StorageException e) {
			LOGGER.error("Received invalid job description [" + split[1] + "]:" + e.getMessage(), e);
			// Callers get null for an undecodable job and must check for it.
			return null;
		}
	}

	/**
	 * Send an externally scheduled trigger over the message broker. If the project/trigger does not exist (anymore)
	 * on the receiving side, the trigger will simply be dropped.
	 */
	public static void scheduleExternallyStartedTrigger(IMessageBroker messageBroker, String projectId,
			String triggerName) {
		messageBroker.sendMessage(EXTERNAL_TRIGGER_CHANNEL, projectId + SEPARATOR + triggerName);
	}

	/** Helper to parse an external trigger message. returns a pair of the project ID and trigger name. */
	/* package */static Pair<String, String> splitExternalTriggerMessage(String message) {
		// A trigger name that itself contains the separator stays whole, because only the first
		// separator splits. A project id containing it would be cut in the wrong place.
		String[] split = message.split(SEPARATOR, 2);
		return Pair.createPair(split[0], split[1]);
	}

	/** Used by tests to de-activate the acknowledgment listeners of all message brokers. */
	public static void testModeDestroyListener() {
		// This only works for local brokers; destroy asserts the broker is a LocalMessageBroker.
		// Clearing the map makes the next send register a fresh listener.
		ACKNOWLEDGEMENT_LISTENER_BY_MESSAGE_BROKER.values().forEach(AcknowledgmentListener::destroy);
		ACKNOWLEDGEMENT_LISTENER_BY_MESSAGE_BROKER.clear();
	}

	/**
	 * Used by tests to automatically process externally scheduled jobs registered on the given broker. This registers
	 * a message receiver that immediately confirms received jobs and calls the given consumer with the respective job.
	 */
	public static void testModeAutoProcessExternalJobs(IMessageBroker messageBroker,
			Consumer<JobDescriptor> jobConsumer) {
		messageBroker.registerListener(EXTERNAL_JOB_SEND_CHANNEL, message -> {
			Pair<String, JobDescriptor> idAndJob = splitExternalJobMessage(message);
			// The acknowledgment is sent before the consumer runs, so the sender is released even
			// if the consumer throws.
			messageBroker.sendMessage(EXTERNAL_JOB_ACK_CHANNEL, idAndJob.getFirst());
			jobConsumer.accept(idAndJob.getSecond());
		});
	}

	/**
	 * Listener used to confirm receipt of a message on the respective message broker channel.
	 */
	private static class AcknowledgmentListener implements IMessageListener {

		/** Maximum size of acknowledged ids kept. */
		private static final int MAX_ACK_SIZE = 100;

		/**
		 * Waiting time between sending a job and waiting for the respective acknowledgment, as well as between the
		 * respective acknowledgment messages.
		 */
		private static final long WAIT_MILLISECONDS = 10_000;

		/** Set of acknowledged ids. */
		private final Set<String> receivedAcks = new BoundedSet<>(MAX_ACK_SIZE);

		/** The underlying message broker */
		private final IMessageBroker messageBroker;

		/** Create a new listener for the given {@link IMessageBroker}, and register it */
		public AcknowledgmentListener(IMessageBroker messageBroker) {
			this.messageBroker = messageBroker;
			messageBroker.registerListener(EXTERNAL_JOB_ACK_CHANNEL, this);
		}

		/** Destroy/deregister this listener */
		public void destroy() {
			// Deregistration exists only on the local broker, so other broker types are rejected
			// here.
			CCSMAssert.isInstanceOf(messageBroker, LocalMessageBroker.class);
			((LocalMessageBroker) messageBroker).deregister(this);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see org.solmerio.engine.persistence.distribution.IMessageListener#receive(java.lang.String)
		 */
		@Override
		public synchronized void receive(String jobId) {
			// Acknowledgments may arrive for ids nobody is waiting for yet, or for retries already
			// acknowledged. The bounded set keeps at most 100 of them, so a very late wait may
			// miss its id and trigger a resend.
			receivedAcks.add(jobId);
			// notifyAll wakes every waiting sender. Each one rechecks only its own id.
			notifyAll();
		}

		/**
		 * Wait for confirmation of an already sent job with the given id. if not found at the first try, wait for a
		 * while (about {@link #WAIT_MILLISECONDS}).
		 */
		public synchronized boolean waitForAcknowledgment(String jobId) {
			// The id is removed when found, so duplicate acknowledgments do not pile up. A later
			// check for the same id fails only because the id is never reused.
			if (receivedAcks.remove(jobId)) {
				return true;
			}
			long startTime = System.currentTimeMillis();
			while (System.currentTimeMillis() - startTime < WAIT_MILLISECONDS) {
				try {
					// The wait covers only the remaining part of the 10 s window. The floor of 1
					// ms avoids wait(0), which would block without any timeout.
					wait(Math.max(1, WAIT_MILLISECONDS - (System.currentTimeMillis() - startTime)));
				} catch (InterruptedException e) {
					// does not matter in this case - we can just retry later.
				}
				// This check also runs after an interrupt or a spurious wakeup. The loop then goes
				// on until the window has elapsed.
				if (receivedAcks.remove(jobId)) {
					return true;
				}
			}
			return false;
		}
	}
}
