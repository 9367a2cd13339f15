package org.solmerio.lib.commons.string;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares strings so that embedded numbers are compared by their value, e.g. "release2" sorts before "release10".
 * Non-digit parts are compared character by character. Strings that are equal this way (e.g. "a01" and "a1") are
 * ordered by plain string comparison, so the order is consistent with equals.
 */
public final class NumbersAwareStringComparator implements Comparator<String>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The single instance. */
	public static final NumbersAwareStringComparator INSTANCE = new NumbersAwareStringComparator();

	private NumbersAwareStringComparator() {
		// use INSTANCE
	}

	@Override
	public int compare(String first, String second) {
		int firstIndex = 0;
		int secondIndex = 0;
		while (firstIndex < first.length() && secondIndex < second.length()) {
			char firstChar = first.charAt(firstIndex);
			char secondChar = second.charAt(secondIndex);
			if (isDigit(firstChar) && isDigit(secondChar)) {
				int firstEnd = endOfNumber(first, firstIndex);
				int secondEnd = endOfNumber(second, secondIndex);
				int result = compareNumbers(first.substring(firstIndex, firstEnd),
						second.substring(secondIndex, secondEnd));
				if (result != 0) {
					return result;
				}
				firstIndex = firstEnd;
				secondIndex = secondEnd;
			} else {
				if (firstChar != secondChar) {
					return Character.compare(firstChar, secondChar);
				}
				firstIndex++;
				secondIndex++;
			}
		}
		int result = Integer.compare(first.length() - firstIndex, second.length() - secondIndex);
		if (result != 0) {
			return result;
		}
		return first.compareTo(second);
	}

	/** Compares two digit strings by their numeric value, without limit on their length. */
	private static int compareNumbers(String first, String second) {
		String firstStripped = stripLeadingZeros(first);
		String secondStripped = stripLeadingZeros(second);
		if (firstStripped.length() != secondStripped.length()) {
			return Integer.compare(firstStripped.length(), secondStripped.length());
		}
		return firstStripped.compareTo(secondStripped);
	}

	private static String stripLeadingZeros(String digits) {
		int start = 0;
		while (start < digits.length() - 1 && digits.charAt(start) == '0') {
			start++;
		}
		return digits.substring(start);
	}

	/** Returns the index after the run of digits starting at the given index. */
	private static int endOfNumber(String text, int start) {
		int end = start;
		while (end < text.length() && isDigit(text.charAt(end))) {
			end++;
		}
		return end;
	}

	private static boolean isDigit(char character) {
		return character >= '0' && character <= '9';
	}
}
