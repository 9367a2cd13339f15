/*
 * Hands out a Lock by name so callers can coordinate on it.
 */
package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

public interface ILockProvider {
	Lock obtainLock(String lockName);
}
