/*
 * Provides a global index of user-related options. All option handling comes from the option index
 * base, and the store is compressed, backed up and encrypted.
 */
package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index storing user-related options.
 */
@Index(name = "user-options", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class UserOptionIndex extends OptionIndexBase implements IGlobalIndex {
	/** The name of this index */
	public static final String INDEX_NAME = "user-options";

	/**
	 * Constructor.
	 */
	public UserOptionIndex(IStore store) {
		// INDEX_NAME must stay equal to the name in the Index annotation.
		super(store);
	}

}
