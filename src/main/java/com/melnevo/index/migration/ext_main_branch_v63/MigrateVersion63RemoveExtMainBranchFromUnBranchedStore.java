/*
 * Rewrites the commit descriptors in each serialized value of the unbranched store, replacing the
 * EXT_MAIN_BRANCH marker with the project's default branch. The base class, configured with the
 * compressed flag, supplies each entity pool to migrate. setContext must be called before the
 * first value is migrated, because the default branch is resolved from that context.
 */
package com.melnevo.index.migration.ext_main_branch_v63;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.index.external.tools.BranchRenamingBranchedStoreWriter;

import java.util.Collections;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * Rewrites the unbranched store to the new format dropping the ext-main-branch
 * marker.
 */
public class MigrateVersion63RemoveExtMainBranchFromUnBranchedStore extends SerializedValueMigratorBase {

    private IStorageMigrator.MigrationContext migrationContext;
    /**
     * Resolved on first use and then reused for every later entity pool.
     */
    private String defaultBranchName;

    public MigrateVersion63RemoveExtMainBranchFromUnBranchedStore(boolean compressed) {
        super(compressed);
    }

    @Override
    public void setContext(IStorageMigrator.MigrationContext migrationContext) {
        this.migrationContext = migrationContext;
    }

    /**
     * Scans the connectors only once per instance. The context must already be set, since the
     * lookup reads the project configuration from it.
     */
    private String getDefaultBranchName() {
        if (defaultBranchName == null) {
            defaultBranchName = MigrateVersion63ExtMainBranchUtils.determineDefaultBranch(migrationContext);
        }
        return defaultBranchName;
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V63;
    }

    @Override
    protected void migrate(SerializedEntityPool entityPool) throws StorageException {
        // The same one-entry rename map as in the branched-store migrator, applied to every commit
        // descriptor in the pool.
        BranchRenamingBranchedStoreWriter.migrateAllCommitDescriptors(entityPool,
                Collections.singletonMap(MigrateVersion63ExtMainBranchUtils.EXT_MAIN_BRANCH, getDefaultBranchName()));
    }
}
