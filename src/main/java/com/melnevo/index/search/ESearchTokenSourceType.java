package com.melnevo.index.search;

/**
 * The kinds of sources of search tokens. Each kind is stored as one byte (its encoding byte) in
 * the keys and values of the search indexes, so the bytes must not change.
 */
public enum ESearchTokenSourceType {

	/** Tokens of the code of a file. */
	CODE((byte) 1),

	/** Tokens of the path of a file. */
	PATH((byte) 2),

	/** Tokens of the message of a commit. */
	COMMIT((byte) 3),

	/** Tokens of an issue (id, subject, description). */
	ISSUE((byte) 4);

	/** The byte the type is stored as. */
	private final byte encodingByte;

	ESearchTokenSourceType(byte encodingByte) {
		this.encodingByte = encodingByte;
	}

	/** Returns the byte the type is stored as. */
	public byte getEncodingByte() {
		return encodingByte;
	}

	/** Returns the type stored as the given byte. */
	public static ESearchTokenSourceType fromEncodingByte(byte encodingByte) {
		for (ESearchTokenSourceType type : values()) {
			if (type.encodingByte == encodingByte) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown search token source type byte: " + encodingByte);
	}
}
