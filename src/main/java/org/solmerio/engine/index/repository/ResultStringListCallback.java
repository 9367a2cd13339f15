package org.solmerio.engine.index.repository;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * As {@link ResultListCallback} but with strings.
 */
public class ResultStringListCallback extends ResultListCallback<String> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void callbackWithException(byte[] key, byte[] value) {
		if (value == null) {
			// Entries without a value are skipped.
			return;
		}
		// The key is ignored here and the value is decoded as a string instead of being
		// deserialized.
		result.add(StringUtils.bytesToString(value));
	}

}
