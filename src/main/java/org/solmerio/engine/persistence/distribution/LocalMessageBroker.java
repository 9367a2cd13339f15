/*
 * Runs channels and counters in memory within one process. Channels and counters are created by
 * name on first use, in synchronized maps. Sending hands the message to each registered listener
 * as its own task on a shared cached thread pool, so send returns without waiting for delivery.
 */
package org.solmerio.engine.persistence.distribution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class LocalMessageBroker implements IMessageBroker {

	private final Map<String, Channel> channelsByName = Collections.synchronizedMap(new HashMap<>());
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, AtomicLong> counters = Collections.synchronizedMap(new HashMap<>());

	@Override
	public void sendMessage(String channelName, String message) {
		getOrCreateChannel(channelName).send(message);
	}

	@Override
	public void registerListener(String channelName, IMessageListener messageListener) {
		getOrCreateChannel(channelName).register(messageListener);
	}

	/**
	 * Deregisters the listener from all channels.
	 */
	public void deregister(IMessageListener messageListener) {
		// Removes at most one occurrence per channel, so a listener registered twice on a channel
		// stays registered once there.
		channelsByName.values().forEach(channel -> channel.deregister(messageListener));
	}

	private Channel getOrCreateChannel(String channelName) {
		// Sending on a channel with no listeners still creates it, and that message reaches
		// nobody.
		return channelsByName.computeIfAbsent(channelName, x -> new Channel());
	}

	@Override
	public long getCounterValue(String counterName) {
		return getCounter(counterName).get();
	}

	@Override
	public void resetCounterValue(String counterName) {
		getCounter(counterName).set(0);
	}

	@Override
	public long getAndIncrementCounterValue(String counterName) {
		return getCounter(counterName).getAndIncrement();
	}

	private AtomicLong getCounter(String counterName) {
		// A counter starts at zero when first touched, so reading or incrementing an unknown name
		// creates it: a fresh getAndIncrement returns 0 and leaves 1.
		return counters.computeIfAbsent(counterName, x -> new AtomicLong());
	}

	private class Channel {
		private final List<IMessageListener> listeners = new ArrayList<>();

		public void send(String message) {
			synchronized (listeners) {
				for (IMessageListener listener : listeners) {
					// Each listener gets a separate task, so delivery order across listeners is
					// not fixed. Holding the list lock only while submitting keeps register and
					// deregister from changing the list mid-loop; receive itself runs later on a
					// pool thread.
					executor.submit(() -> listener.receive(message));
				}
			}
		}

		public void register(IMessageListener messageListener) {
			synchronized (listeners) {
				listeners.add(messageListener);
			}
		}

		public void deregister(IMessageListener messageListener) {
			synchronized (listeners) {
				listeners.remove(messageListener);
			}
		}
	}

}
