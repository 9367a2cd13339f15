/*
 * Stores a project's critical event logs in compressed form, pairing each short critical event log
 * with a detailed service log; all storing and reading is inherited from LogIndexBase.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index holding critical event logs of one project.
 */
@Index(name = "project-critical-event-log", options = EStorageOption.COMPRESSED)
public class ProjectCriticalEventLogIndex
		extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-critical-event-log";

	/** Constructor. */
	public ProjectCriticalEventLogIndex(IStore store) {
		// Passes the store straight to LogIndexBase; this class adds no fields or behaviour of its
		// own.
		super(store);
	}

}
