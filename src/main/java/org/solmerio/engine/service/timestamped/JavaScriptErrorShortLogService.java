/*
 * Serves short JavaScript error log entries. Indexes are selected by createIndexWrapper: one index
 * for a given project or the maintenance marker, or every JavaScript error index when no project
 * is given. A regex filter is checked against the user, URL, browser and stack trace of each short
 * entry. Detailed entries are checked against the message and processor name of each of their
 * logging events.
 */
package org.solmerio.engine.service.timestamped;

import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service provides filtered access to entries of the javascript error log
 */
@ASolmeRioService(id = "javascript-error-short-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short javascript error log.")
public class JavaScriptErrorShortLogService extends ShortLogServiceBase<ShortJavaScriptErrorLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<? extends ShortJavaScriptErrorLog, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		return createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean entryIsFilteredByRegex(ShortJavaScriptErrorLog entry, Pattern filterPattern) {
		// Each matcher uses find, so a substring match in any one of the four fields is enough,
		// and the check stops at the first field that matches.
		return filterPattern.matcher(entry.getUser()).find() || filterPattern.matcher(entry.getUrl()).find()
				|| filterPattern.matcher(entry.getBrowser()).find()
				|| filterPattern.matcher(entry.getStacktrace()).find();
	}

	/** Creates the wrapper for the project indexes in the given system. */
	public static LogIndexesWrapper<? extends ShortJavaScriptErrorLog, ? extends DetailedLogEntryBase> createIndexWrapper(
			IStorageSystemProvider rootStorageSystemProvider, ELogLevel minLogLevel, String project)
			throws StorageException {
		
		// An empty project falls through to wrapping all JavaScript error indexes. Otherwise
		// exactly one index is wrapped, keyed by the project string.
		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> logIndex;
			// The maintenance marker selects the global JavaScript error index instead of a
			// per-project one.
			if ("##maintenance##".equals(project)) {
				logIndex = LogServiceUtils.getGlobalJavaScriptErrorLogIndex(rootStorageSystemProvider);
			} else {
				logIndex = LogServiceUtils.getProjectJavaScriptErrorLogIndex(rootStorageSystemProvider, project);
			}

			return new LogIndexesWrapper<>(PairList.from(project, logIndex), minLogLevel);
		}

		return new LogIndexesWrapper<>(LogServiceUtils.getAllJavaScriptErrorLogIndexes(rootStorageSystemProvider),
				minLogLevel);
	}

	/** Filter a detailed javascript error log by the given regex by checking messages and origin of log events. */
	@Override
	protected boolean isDetailedLogFilteredByRegex(DetailedLogEntryBase detailedJavascriptErrorLog,
			Pattern filterPattern) {
		boolean filtered = false;
		// A missing detailed entry counts as not matching.
		if (detailedJavascriptErrorLog == null) {
			return filtered;
		}

		// An entry with no logging events returns false. Once one event matches, short-circuiting
		// skips the remaining matchers but the loop still runs to the end.
		for (LoggingEventTransport loggingEventTransport : detailedJavascriptErrorLog.getLoggingEvents()) {
			// Example: with pattern "TypeError", an event whose message is "TypeError in handler"
			// sets the result to true, whatever the processor name is.
			filtered = filtered || filterPattern.matcher(loggingEventTransport.getMessage()).find()
					|| filterPattern.matcher(loggingEventTransport.getProcessorName()).find();
		}

		return filtered;
	}

}
