package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Store callback class with exception handling that stores the results in a list.
 */
public class ResultListCallback<ValueType> extends ExceptionHandlingKeyValueCallbackBase {

	/** Where we write our result to. */
	protected final List<ValueType> result = Collections.synchronizedList(new ArrayList<>());

	@Override
	public void callbackWithException(byte[] key, byte[] value) throws StorageException {
		if (value == null) {
			// Entries without a value are skipped.
			return;
		}
		// The list is synchronized because scan callbacks may run in parallel, so the order of
		// results is not guaranteed.
		result.add(StorageUtils.<ValueType> deserialize(value));
	}

	/** Returns the result, or throws an exception if one occurred during visiting. */
	public List<ValueType> getResultOrThrowException() throws StorageException {
		// This must run before the result is used, because a failed entry would otherwise leave a
		// list that is silently incomplete.
		throwCaughtException();
		return result;
	}
}
