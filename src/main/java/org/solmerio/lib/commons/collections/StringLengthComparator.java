package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Comparator;

/** Orders strings by their length, shorter ones first; strings of equal length are ordered lexicographically. */
public class StringLengthComparator implements Comparator<String>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public int compare(String first, String second) {
		int result = Integer.compare(first.length(), second.length());
		if (result != 0) {
			return result;
		}
		return first.compareTo(second);
	}
}
