package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.util.ArrayList;

/**
 * Class for decoding base64 and variable-length quantities (VLQ).
 */
class Base64VlqDecoder {
	/** Relevant ASCII character codes for base 64 and VLQ decoding.*/
	private static final int CAPITAL_A = 'A';
	private static final int CAPITAL_Z = 'Z';
	private static final int SMALL_A = 'a';
	private static final int SMALL_Z = 'z';
	private static final int ZERO = '0';
	private static final int NINE = '9';
	private static final int PLUS_SIGN = '+';
	private static final int SLASH_SIGN = '/';
	
	/** Index offsets */
	private static final int SMALL_OFFSET = 26; 
	private static final int NUMBER_OFFSET = 52;
	
	/**
	 * What follows is a VLQ encoding implementation using base 32 with continuation bits.
	 */
	
	/** 
	 * Number of bits used for encoding an integer (except the continuation bit)
	 * A base64 digit has 6 bits, minus 1 continuation bit
	 */
	private static final int VLQ_BASE_SHIFT = 5; 
	
	/** The base value. 2^VLQ_BASE_SHIFT */
	private static final int VLQ_BASE = 1 << VLQ_BASE_SHIFT; 
	
	/** A mask for extracting the lower 5 bits of a value. */
	private static final int VLQ_BASE_MASK = VLQ_BASE - 1;
	
	/** The continuation bit is the 6th bit, representing the value 32 */
	private static final int VLQ_CONTINUATION_BIT = VLQ_BASE;

	/** 
	 * Decodes a base64 string into a list of integers, or returns null for an empty string.
	 * Javascript string values of vlq mappings are ASCII codes.
	 * @throws Error if the input string contains an invalid base 64 digit.
	 */
	public static ArrayList<Integer> decode(String mapping) {
		// Returning null, not an empty list, is how callers spot empty segments.
		if (mapping.isEmpty()) {
			return null;
		}
		ArrayList<Integer> decodedValues = new ArrayList<>();
		int shift = 0;
		
		/** Current VLQ decoded number */
		int result = 0;
		
		/** Number of chars we have processed so far */
		int index = 0;
		
		// A single string can hold several numbers; each ends at a digit whose continuation bit is
		// clear.
		while (index < mapping.length()) {
			boolean hasContinuationBit;
			do {
				int digit = decodeCharCode(mapping.charAt(index++));
				if (digit == -1) {
					// Error, not an exception, is thrown, so ordinary catch (Exception) blocks do
					// not catch it.
					throw new Error("Invalid base64 digit: " + mapping.charAt(index - 1));
				}
				
				/** Check the digit's continuation bit */
				hasContinuationBit = (digit & (VLQ_CONTINUATION_BIT)) != 0;
				
				/** Remove the continuation bit */
				digit &= VLQ_BASE_MASK;
				
				/** Add the digit's value above the bits of the previous digits */
				result += digit << shift;
				// Each base64 digit adds 5 value bits, less significant digits first; e.g. "gB" is
				// 0 plus 1<<5 = 32, which unsigned gives 16.
				shift += VLQ_BASE_SHIFT;
			} while (hasContinuationBit);
			
			decodedValues.add(fromVLQSigned(result));
			// Resetting here keeps each decoded number separate from the next.
			shift = 0;
			result = 0;
		}

		return decodedValues;
	}

	/** Converts from a value where the sign bit is placed in the least significant bit to a regular signed value. */
	private static int fromVLQSigned(int value) {
		boolean isNegative = (value & 1) == 1;
		
		/** Drop the sign bit, the remaining bits hold the magnitude */
		int shifted = value >> 1;
		if (isNegative) {
			// E.g. 3 (binary 11) gives -1, 2 gives 1.
			return -shifted;
		}
		return shifted;
	}

	private static int decodeCharCode(int charCode) {
		if (charCode >= CAPITAL_A && charCode <= CAPITAL_Z) {
			return charCode - CAPITAL_A;
		}

		if (charCode >= SMALL_A && charCode <= SMALL_Z) {
			return charCode - SMALL_A + SMALL_OFFSET;
		}

		if (charCode >= ZERO && charCode <= NINE) {
			return charCode - ZERO + NUMBER_OFFSET;
		}

		if (charCode == PLUS_SIGN) {
			// '+' and '/' take the last two base64 indices after the 62 letters and digits.
			return 62;
		}

		if (charCode == SLASH_SIGN) {
			return 63;
		}

		// -1 marks a character outside the base64 alphabet.
		return -1;
	}
}
