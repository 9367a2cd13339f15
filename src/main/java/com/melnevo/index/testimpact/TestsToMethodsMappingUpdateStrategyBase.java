/*
 * Shared base for strategies that rewrite a tests-to-methods mapping after method info changes; it
 * holds the current method info index and its delta for subclasses.
 */
package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfoIndex;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;

abstract class TestsToMethodsMappingUpdateStrategyBase {

	final MethodInfoIndex methodInfoIndex;
	final KeyDelta methodInfoIndexDelta;

	TestsToMethodsMappingUpdateStrategyBase(MethodInfoIndex methodInfoIndex,
															KeyDelta methodInfoIndexDelta) {
		this.methodInfoIndex = methodInfoIndex;
		this.methodInfoIndexDelta = methodInfoIndexDelta;
	}

	/**
	 * Writes the recomputed mappings into the given writable index; the synchronizer calls it only
	 * when the method info delta is non-empty.
	 */
	abstract void update(TestsToMethodsMapIndex testsToMethodsMapIndex) throws StorageException;

}
