package org.solmerio.lib.commons.filesystem;

/** Binary units of data size (powers of 1024) and conversions between them. */
public enum ByteUnit {

	/** 1024 bytes. */
	KIBIBYTES(1L << 10),

	/** 1024 kibibytes. */
	MEBIBYTES(1L << 20),

	/** 1024 mebibytes. */
	GIBIBYTES(1L << 30);

	/** The number of bytes in one unit. */
	private final long bytes;

	ByteUnit(long bytes) {
		this.bytes = bytes;
	}

	/** Converts the given amount of this unit to bytes. */
	public long toBytes(long amount) {
		return Math.multiplyExact(amount, bytes);
	}

	/** Converts the given amount of this unit to kibibytes (rounded down). */
	public long toKibiBytes(long amount) {
		return toBytes(amount) / KIBIBYTES.bytes;
	}
}
