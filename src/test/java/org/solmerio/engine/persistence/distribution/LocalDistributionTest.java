package org.solmerio.engine.persistence.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;

/** Local locks and message broker. */
class LocalDistributionTest {

	/** Locks of the same name exclude each other across threads, locks of other names do not. */
	@Test
	void locksOfSameNameExcludeOtherThreads() throws Exception {
		LocalLockProvider provider = new LocalLockProvider();
		Lock lock = provider.obtainLock("store");
		lock.lock();
		try {
			assertFalse(CompletableFuture.supplyAsync(() -> tryLock(provider, "store")).get());
			assertTrue(CompletableFuture.supplyAsync(() -> tryLock(provider, "other")).get());
		} finally {
			lock.unlock();
		}
		assertTrue(CompletableFuture.supplyAsync(() -> tryLock(provider, "store")).get());
	}

	/** Messages reach the listeners of their channel until they deregister; counters count from zero. */
	@Test
	void brokerDeliversMessagesAndCounts() throws Exception {
		LocalMessageBroker broker = new LocalMessageBroker();
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		IMessageListener listener = message -> received.add(message);
		broker.registerListener("channel", listener);
		broker.registerListener("other", message -> received.add("wrong channel: " + message));

		broker.sendMessage("channel", "hello");
		assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
		broker.deregister(listener);
		broker.sendMessage("channel", "unheard");
		broker.sendMessage("other", "last");
		assertEquals("wrong channel: last", received.poll(10, TimeUnit.SECONDS));
		assertTrue(received.isEmpty());

		assertEquals(List.of(0L, 1L), List.of(broker.getAndIncrementCounterValue("c"),
				broker.getAndIncrementCounterValue("c")));
		broker.resetCounterValue("c");
		assertEquals(0, broker.getCounterValue("c"));
	}

	/** Tries to take and release the lock of the given name. */
	private static boolean tryLock(ILockProvider provider, String name) {
		Lock lock = provider.obtainLock(name);
		if (!lock.tryLock()) {
			return false;
		}
		lock.unlock();
		return true;
	}
}
