package org.solmerio.engine.persistence.store;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.RequireThreadSafe;

/** A callback which is used during iteration over a storage. */
@RequireThreadSafe
public interface IKeyValueCallback {

	/**
	 * Callback function.
	 * 
	 * <p>
	 * <b>Important:</b> The {@code key} and {@code value} byte-arrays are owned
	 * by the iteration engine and must not be changed.
	 * 
	 * @param key        the key of the current entry.
	 * @param rawContent the value of the current entry or {@code null} if the
	 *                   iteration was performed on keys only.
	 */
	void callback(byte[] key, byte @Nullable [] rawContent);

}
