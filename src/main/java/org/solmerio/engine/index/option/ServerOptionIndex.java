/*
 * Declares the global index named server-options, kept compressed, backed up and encrypted, from
 * which ServerOptionRegistry and the option classes read server options.
 */
package org.solmerio.engine.index.option;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index containing server (i.e. global) configuration options.
 */
@Index(name = ServerOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** Index name */
	public static final String INDEX_NAME = "server-options";

	/** Constructor */
	public ServerOptionIndex(IStore store) {
		// The store goes to OptionIndexBase unchanged, and this class adds no state of its own.
		super(store);
	}
}
