/*
 * Copies every entry of the branched input store into the output store. On the way, the
 * BranchRenamingBranchedStoreWriter renames the EXT_MAIN_BRANCH marker to the project's default
 * branch. Keys are read in fixed-size chunks, and each key/value pair is handed to the writer.
 * setContext must be called before migrate, because resolving the default branch reads the project
 * configuration from the context.
 */
package com.melnevo.index.migration.ext_main_branch_v63;

import com.melnevo.index.external.tools.BranchRenamingBranchedStoreWriter;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Rewrites the branched store to the new format dropping the ext-main-branch
 * marker.
 */
public class MigrateVersion63RemoveExtMainBranchFromBranchedStore implements IBatchStorageMigrator {

    /** How many keys to migrate per batch. */
    private static final int CHUNK_SIZE = Integer.parseInt(System
            .getProperty("com.melnevo.migration-v63.chunk.size", Long.toString(200L)));
    /**
     * How much memory the store writer may use for caching.
     */
    private static final int CACHE_SIZE_IN_BYTES = Integer
            .parseInt(System.getProperty("com.melnevo.migration-v63.memory", "512")) * 1024 * 1024;
    private IStorageMigrator.MigrationContext migrationContext;

    @Override
    public void setContext(IStorageMigrator.MigrationContext migrationContext) {
        this.migrationContext = migrationContext;
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V63;
    }

    @Override
    public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
            throws StorageException {
        // Both stores are read and written through CompressingStore wrappers.
        input = new CompressingStore(input);
        output = new CompressingStore(output);

        List<byte[]> originalKeys = StorageUtils.listKeys(input);
        // An empty input returns before the default branch is resolved, so an empty store migrates
        // even when no single default branch can be determined.
        if (originalKeys.isEmpty()) {
            return;
        }

        String defaultBranchName = MigrateVersion63ExtMainBranchUtils.determineDefaultBranch(migrationContext);
        BranchRenamingBranchedStoreWriter storeWriter = new BranchRenamingBranchedStoreWriter(output,
                Collections.singletonMap(MigrateVersion63ExtMainBranchUtils.EXT_MAIN_BRANCH, defaultBranchName),
                CACHE_SIZE_IN_BYTES);

        // With 450 keys and a chunk size of 200, the chunks are [0,200), [200,400) and [400,450).
        // Math.min keeps the last sublist within bounds.
        for (int start = 0; start < originalKeys.size(); start += CHUNK_SIZE) {
            List<byte[]> keysChunk = originalKeys.subList(start, Math.min(start + CHUNK_SIZE, originalKeys.size()));
            List<byte[]> valuesChunk = input.get(keysChunk);

            // Values are paired with keys by index, relying on input.get returning them in the
            // order of keysChunk.
            for (int i = 0; i < keysChunk.size(); i++) {
                storeWriter.migrateAndWriteStoreEntry(keysChunk.get(i), valuesChunk.get(i));
            }
        }

        // Called once, after every entry has been handed to the writer.
        storeWriter.finishWrite();
    }
}
