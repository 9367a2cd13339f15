package org.solmerio.engine.persistence.distribution;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple {@link ILockProvider} implementation for local use. It uses {@link ReentrantLock} objects.
 */
public class LocalLockProvider implements ILockProvider {

	/**
	 * Synchronized map makes computeIfAbsent atomic, so concurrent callers for one name get the
	 * same lock instance.
	 */
	private final Map<String, Lock> lockByName = Collections.synchronizedMap(new HashMap<>());

	@Override
	public Lock obtainLock(String lockName) {
		// Locks are created on first request and never removed, so the map grows with every
		// distinct name.
		return lockByName.computeIfAbsent(lockName, x -> new ReentrantLock());
	}

}
