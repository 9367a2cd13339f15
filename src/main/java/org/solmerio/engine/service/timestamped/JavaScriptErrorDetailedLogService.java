/*
 * Chooses the index from which the inherited detailed-log lookup reads JavaScript error entries.
 * If the project is empty or the maintenance marker, it uses the one global JavaScript error
 * index. Otherwise it uses that project's JavaScript error log index, opened from the project's
 * storage. The base class parses the timestamp target and fetches the entry from the returned
 * index.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;

/** This service provides access to entries of the detailed javascript error log. */
@ASolmeRioService(id = "javascript-error-detailed-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed javascript error log.")
public class JavaScriptErrorDetailedLogService extends DetailedLogServiceBase<DetailedJavaScriptErrorLog> {
	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedJavaScriptErrorLog> getIndex(String project)
			throws StorageException {
		// An absent project parameter arrives as an empty string, so it lands here along with the
		// maintenance marker.
		if (shouldGetGlobalIndex(project)) {
			return openGlobalIndex(JavaScriptErrorIndex.class, null);
		}

		// The project id selects its storage system, and the per-project index type is opened from
		// it.
		return getProjectStorage(project).openProjectIndex(ProjectJavaScriptErrorLogIndex.class, null);
	}
}
