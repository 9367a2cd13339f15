package com.melnevo.index.external.tools;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.options.AOption;

/**
 * A command-line tool for reverting the branched state in the index store to an
 * earlier version.
 */
public class BranchedStoreReverter extends BackupModifierToolBase {

	/** The name of the store to revert. */
	private String storeName;

	/** {@inheritDoc} */
	@Override
	protected File checkPreconditions() {
		// Only this check is added here; all other preconditions, including the returned file,
		// come from the base class.
		exitIfFalse(getChangedStoreName() != null, "Must provide name of a store to modify!");
		return super.checkPreconditions();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangedStoreName() {
		return storeName;
	}

	/** {@inheritDoc} */
	@Override
	protected void processStore(InMemoryStore store, ZipOutputStream zos) throws StorageException, IOException {
		CompressingStore compressedInputStore = new CompressingStore(store);
		// The deletion goes through a compressing view because the backup holds compressed values,
		// but the changes land in the same in-memory store, so the uncompressed store is what gets
		// written out.
		BranchedStoreUtils.deleteCommitsAfter(compressedInputStore, endTimestamp);
		writeOutputStore(zos, store);
	}

	/** Set the name of the store to revert. */
	@AOption(shortName = 's', longName = "store", description = "Set the name of the store to revert.")
	public void setStoreName(String storeName) {
		// Rejects a second store option: once a name is set, the getter returns non-null and the
		// tool exits.
		exitIfFalse(getChangedStoreName() == null, "May only set store name once!");
		this.storeName = storeName;
	}

}
