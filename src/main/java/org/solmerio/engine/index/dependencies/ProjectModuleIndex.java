package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index mapping file paths to project modules. Modules can comprise of folders,
 * project files, Jar files or other artifacts.
 */
@Index(name = ProjectModuleIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class ProjectModuleIndex extends
		SerializationBasedValueIndexBase<ProjectModule> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "project-modules";

	/** Constructor */
	public ProjectModuleIndex(IStore store) {
		// Values are stored serialized; the index is branched and compressed as declared above.
		super(store);
	}

}
