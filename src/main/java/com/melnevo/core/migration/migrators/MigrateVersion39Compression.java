/*
 * Converts stored values from gzip to LZ4 compression one key-value pair at a time, keeping the
 * key as is. A value that does not start with the gzip magic bytes, or fails to decompress as
 * gzip, is returned unchanged. Any other I/O failure becomes a StorageException.
 */
package com.melnevo.core.migration.migrators;

import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Recompresses gzip-compressed store values using LZ4.
 */
public class MigrateVersion39Compression implements IPointwiseStorageMigrator {

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V39;
    }

    public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
        if (!isGzip(value)) {
            return new Pair<>(key, value);
        }

        try {
            return new Pair<>(key, LZ4Utils.compress(ByteArrayUtils.decompress(value)));
        } catch (ZipException e) {
            // no need to migrate if value was not compressed
            return new Pair<>(key, value);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    private static boolean isGzip(byte[] value) {
        if (value == null || value.length < 2) {
            return false;
        }
        // The first two bytes are combined low byte first, the order in which a gzip header stores
        // its magic number, and compared with GZIP_MAGIC.
        return (value[0] & 0xff | (value[1] & 0xff) << 8) == GZIPInputStream.GZIP_MAGIC;
    }

}
