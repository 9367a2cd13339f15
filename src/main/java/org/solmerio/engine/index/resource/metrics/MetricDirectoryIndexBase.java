/*
 * Keeps metric directory entries in a key-value store, turning each entry into bytes and back
 * through MetricsSerializationUtils and rethrowing any IOException as a StorageException. The
 * prefix query scans all keys under one prefix that do not start with an excluded prefix. It skips
 * hidden keys, decodes each remaining value with the same byte conversion and gathers the pairs
 * into one list. Errors raised inside the scan callback are held by the callback wrapper and
 * surface only after the scan finishes.
 */
package org.solmerio.engine.index.resource.metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base index for the efficient access to the (aggregated) metric sources.
 * Stores {@link MetricDirectoryEntry}s under a uniform path key.
 */
public abstract class MetricDirectoryIndexBase extends ValueIndexBase<MetricDirectoryEntry> {

	/**
	 * Constructor
	 */
	protected MetricDirectoryIndexBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected MetricDirectoryEntry byteArrayToValue(byte[] byteArray) throws StorageException {
		// The stream reads straight from the stored bytes and is closed by try-with-resources even
		// when decoding fails.
		try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byteArray))) {
			return MetricsSerializationUtils.deserializeMetricDirectoryEntry(dis);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(MetricDirectoryEntry value) throws StorageException {
		// Both streams are closed automatically once the bytes have been taken or an error has
		// occurred.
		try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteStream)) {
			MetricsSerializationUtils.serializeMetricDirectoryEntry(value, dataStream);
			// Flushing before reading the buffer makes sure every written byte has reached the
			// byte stream.
			dataStream.flush();
			return byteStream.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns all non-hidden entries whose key starts with the given prefix but
	 * not with the excluded prefix.
	 */
	public PairList<String, MetricDirectoryEntry> getEntriesStartingWithButNotWithOther(String prefix,
			String excludedPrefix) throws StorageException {
		PairList<String, MetricDirectoryEntry> result = new PairList<>();

		ExceptionHandlingKeyValueCallbackBase callbackWrapper = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String stringKey = StringUtils.bytesToString(key);
				// Hidden keys are left out, so only visible entries reach the result.
				if (isHiddenKey(stringKey)) {
					return;
				}
				// Locking on the result keeps adds from interleaving if the scan invokes the
				// callback from more than one thread.
				synchronized (result) {
					result.add(stringKey, byteArrayToValue(value));
				}
			}
		};

		StorageUtils.scanWithPrefixExcluding(prefix, excludedPrefix, callbackWrapper, store);
		// Rethrows any StorageException the callback caught during the scan, so a failed decode
		// reaches the caller rather than leaving a partial result.
		callbackWrapper.throwCaughtException();

		return result;
	}
}
