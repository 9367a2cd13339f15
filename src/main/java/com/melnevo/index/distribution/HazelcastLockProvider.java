package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * {@link ILockProvider} whose locks are cluster-wide locks of the Hazelcast instance, so all
 * members of the cluster coordinate on a lock of the same name.
 */
public class HazelcastLockProvider implements ILockProvider {

	/** The Hazelcast instance delegated to. */
	private final HazelcastInstance hazelcastInstance;

	/** Constructor. */
	public HazelcastLockProvider(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String lockName) {
		return HazelcastRetryUtils.runHazelCastOperationWithRetry(() -> hazelcastInstance.getLock(lockName));
	}
}
