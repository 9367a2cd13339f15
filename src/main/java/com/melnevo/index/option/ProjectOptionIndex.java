package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index storing project-related options
 */
@Index(name = "project-options", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class ProjectOptionIndex extends OptionIndexBase implements IProjectIndex {

	/** The name of the global project option category */
	public static final String PROJECT_OPTION_CATEGORY = "<p>";

	/** The name of this index */
	public static final String INDEX_NAME = "project-options";

	/** Constructor. */
	public ProjectOptionIndex(IStore store) {
		// Storage behaviour comes only from the Index annotation: compressed, no rollback, backed
		// up and encrypted. INDEX_NAME must stay equal to the annotation's name.
		super(store);
	}
}
