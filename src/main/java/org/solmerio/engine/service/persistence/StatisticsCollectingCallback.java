package org.solmerio.engine.service.persistence;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/** {@link IKeyValueCallback} used to collect statistics. */
/* package */class StatisticsCollectingCallback implements IKeyValueCallback {

	/** Number of entries visited. */
	private long entryCount = 0;

	/** Overall size of all keys. */
	private long keySize = 0;

	/** Overall size of all values. */
	private long valueSize = 0;

	/** {@inheritDoc} */
	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		entryCount += 1;
		keySize += key.length;
		if (value != null) {
			valueSize += value.length;
		}
	}

	/** Returns the entry count. */
	public long getEntryCount() {
		return entryCount;
	}

	/** Returns the key size. */
	public long getKeySize() {
		return keySize;
	}

	/** Returns the value size. */
	public long getValueSize() {
		return valueSize;
	}

	/**
	 * Returns a line containing the members of this callback with the given
	 * separator between them.
	 */
	public String toCsvString(String separator) {
		double divisor = Math.max(1, entryCount);
		return entryCount + separator + (keySize + valueSize) + separator
				+ keySize + separator + valueSize + separator
				+ (keySize / divisor) + separator + (valueSize / divisor);
	}

}
