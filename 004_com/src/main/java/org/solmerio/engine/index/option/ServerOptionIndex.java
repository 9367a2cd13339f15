/*
 * Declares the global index named server-options, which holds the server options and is stored
 * compressed, backed up and encrypted.
 */
package org.solmerio.engine.index.option;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The storage options listed here apply to how this index is persisted.
 */
@Index(name = ServerOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "server-options";

	/** Constructor */
	public ServerOptionIndex(IStore store) {
		super(store);
	}
}
