package org.solmerio.engine.persistence.store.util;

import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for {@link IKeyValueCallback}s whose processing may throw a {@link StorageException}. As the callback
 * interface does not allow checked exceptions, the first exception is kept and rethrown by
 * {@link #throwCaughtException()}, which has to be called after the scan. Once an exception occurred, all further
 * entries are ignored.
 */
public abstract class ExceptionHandlingKeyValueCallbackBase implements IKeyValueCallback {

	/** The first exception thrown by {@link #callbackWithException(byte[], byte[])}. */
	private final AtomicReference<StorageException> caughtException = new AtomicReference<>();

	/** {@inheritDoc} */
	@Override
	public void callback(byte[] key, byte @Nullable [] value) {
		if (caughtException.get() != null) {
			return;
		}
		try {
			callbackWithException(key, value);
		} catch (StorageException e) {
			caughtException.compareAndSet(null, e);
		}
	}

	/** Processes one entry; see {@link IKeyValueCallback#callback(byte[], byte[])}. */
	protected abstract void callbackWithException(byte[] key, byte @Nullable [] value) throws StorageException;

	/** Rethrows the first exception that occurred during the callbacks (if any). */
	public void throwCaughtException() throws StorageException {
		StorageException exception = caughtException.get();
		if (exception != null) {
			throw exception;
		}
	}
}
