package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.transaction.TransactionalStore;

/**
 * Index over clone chunks.
 */
public class RawCloneIndex extends IndexBase {

	/** The name of this index. */
	public static final String INDEX_NAME = "clone-chunks";

	/** Transactional store, if requested. */
	private TransactionalStore transactionalStore;

	/** Constructor */
	public RawCloneIndex(IStore store) {
		super(store);
	}

	/** Creates a clone index store to be used. */
	public ICloneIndexStore createCloneIndexStore() {
		// Once makeTransactional has been called, adapters created from then on write through the
		// transactional store. Adapters created earlier keep the plain store.
		if (transactionalStore != null) {
			return new DirectLookupCloneIndexStoreAdapter(transactionalStore);
		}
		return new DirectLookupCloneIndexStoreAdapter(store);
	}

	/** Returns a transactional store behind this store. */
	public TransactionalStore makeTransactional() {
		// The transactional store is created lazily, once. Repeated calls return the same
		// instance.
		if (transactionalStore == null) {
			transactionalStore = new TransactionalStore(store);
		}
		return transactionalStore;
	}
}
