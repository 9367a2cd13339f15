package org.solmerio.engine.persistence.store.util;

import net.jpountz.lz4.LZ4CompressorWithLength;
import net.jpountz.lz4.LZ4DecompressorWithLength;
import net.jpountz.lz4.LZ4Factory;

/**
 * Compression of stored values with LZ4, the compression of stores with the
 * {@link org.solmerio.engine.persistence.index.schema.EStorageOption#COMPRESSED} option (since storage system version
 * 39; earlier versions used gzip). The compressed form starts with the length of the uncompressed data, so it can be
 * decompressed without further information.
 */
public final class LZ4Utils {

	/** The compressor (the fastest available implementation). */
	private static final LZ4CompressorWithLength COMPRESSOR = new LZ4CompressorWithLength(
			LZ4Factory.fastestInstance().fastCompressor());

	/** The decompressor (the fastest available implementation). */
	private static final LZ4DecompressorWithLength DECOMPRESSOR = new LZ4DecompressorWithLength(
			LZ4Factory.fastestInstance().fastDecompressor());

	/** No instances. */
	private LZ4Utils() {
		// utility class
	}

	/** Returns the LZ4 compression of the given bytes. */
	public static byte[] compress(byte[] bytes) {
		return COMPRESSOR.compress(bytes);
	}

	/**
	 * Returns the bytes whose compression (see {@link #compress(byte[])}) is given.
	 *
	 * @throws net.jpountz.lz4.LZ4Exception
	 *             if the given bytes are no valid compression.
	 */
	public static byte[] decompress(byte[] compressed) {
		return DECOMPRESSOR.decompress(compressed);
	}
}
