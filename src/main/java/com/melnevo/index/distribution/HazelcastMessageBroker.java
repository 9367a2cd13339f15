/*
 * Routes string messages and named counters through a Hazelcast instance, and each public
 * operation runs inside HazelcastRetryUtils.runHazelCastOperationWithRetry. Channels map to
 * Hazelcast topics that are looked up lazily and cached by name, so publishing and listener
 * registration on one channel share one ITopic. Counters are Hazelcast atomic longs fetched by
 * name on every call rather than cached.
 */
package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.IMessageListener;

/**
 * {@link IMessageBroker} implementation that delegates to the configured
 * Hazelcast instance.
 */
public class HazelcastMessageBroker implements IMessageBroker {

	/** The Hazelcast instance delegated to. */
	private final HazelcastInstance hazelcastInstance;

	/** Topics by name. */
	private final Map<String, ITopic<String>> topicsByName = Collections
			.synchronizedMap(new HashMap<String, ITopic<String>>());

	/** Constructor. */
	public HazelcastMessageBroker(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	/** {@inheritDoc} */
	@Override
	public void sendMessage(final String channel, final String message) {
		// The topic lookup sits inside the lambda, so a retry repeats both the lookup and the
		// publish.
		HazelcastRetryUtils.runHazelCastOperationWithRetry(() -> getOrCreateTopic(channel).publish(message));
	}

	/** {@inheritDoc} */
	@Override
	public void registerListener(final String channel, final IMessageListener listener) {

		// Adapts the Hazelcast listener to the engine's listener by passing on only the message
		// payload string.
		MessageListener<String> messageListener = new MessageListener<String>() {

			@Override
			public void onMessage(Message<String> message) {
				listener.receive(message.getMessageObject());
			}

		};

		HazelcastRetryUtils.runHazelCastOperationWithRetry(
				() -> getOrCreateTopic(channel).addMessageListener(messageListener));
	}

	/** {@inheritDoc} */
	@Override
	public long getAndIncrementCounterValue(String counterName) {
		return HazelcastRetryUtils
				.runHazelCastOperationWithRetry(() -> hazelcastInstance.getAtomicLong(counterName).getAndIncrement());
	}

	/** {@inheritDoc} */
	@Override
	public long getCounterValue(String counterName) {
		return HazelcastRetryUtils.runHazelCastOperationWithRetry(() -> hazelcastInstance.getAtomicLong(counterName).get());
	}

	/** {@inheritDoc} */
	@Override
	public void resetCounterValue(String counterName) {
		// After a reset, the next getAndIncrementCounterValue on that name returns 0.
		HazelcastRetryUtils.runHazelCastOperationWithRetry(() -> hazelcastInstance.getAtomicLong(counterName).set(0));
	}

	/** Returns a {@link ITopic} for given name. */
	private ITopic<String> getOrCreateTopic(String name) {
		// computeIfAbsent on the synchronized map runs under the map's lock, so concurrent callers
		// with the same name get the same ITopic and getTopic is invoked once per name for this
		// broker.
		return topicsByName.computeIfAbsent(name, hazelcastInstance::getTopic);
	}

}
