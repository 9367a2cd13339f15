/*
 * Stores a project's service run logs in compressed form, pairing each short service log with a
 * detailed service log; all storing and reading is inherited from LogIndexBase.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index holding all service run logs of one project. */
@Index(name = "project-service-log", options = EStorageOption.COMPRESSED)
public class ProjectServiceLogIndex
		extends LogIndexBase<ShortServiceLog, DetailedServiceLog>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-service-log";

	/** Constructor. */
	public ProjectServiceLogIndex(IStore store) {
		// Passes the store straight to LogIndexBase; this class adds no fields or behaviour of its
		// own.
		super(store);
	}

}
