package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index holding JavaScript error logs of one project. This index contains
 * both short and detailed JavaScript error logs.
 */
@Index(name = "project-javascript-error-log", options = EStorageOption.COMPRESSED)
public class ProjectJavaScriptErrorLogIndex
		extends
		LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-javascript-error-log";

	/** Constructor. */
	public ProjectJavaScriptErrorLogIndex(IStore store) {
		// Pairs ShortJavaScriptErrorLog with DetailedJavaScriptErrorLog, so both log forms of an
		// error are held in this one index.
		super(store);
	}

}
