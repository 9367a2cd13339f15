/*
 * Exports JavaScript error log entries as a downloadable file by filling in the hooks of the
 * structured log download base. getLogIndex builds the index wrapper from the JavaScript error log
 * source. The short writer prints a multi-line block for each error, and the detailed writer
 * prints nothing. The regex filter searches a fixed set of entry fields.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.timestamped.JavaScriptErrorShortLogService;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;

/**
 * Provides a service for downloading the {@link JavaScriptErrorShortLogService}
 * as a file.
 */
@ASolmeRioService(id = "javascript-error-log", scopes = {
		ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows downloading JavaScript errors as a file.")
public class JavaScriptErrorLogDownloadService extends
		StructuredLogDownloadServiceBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortJavaScriptErrorLog entry, PrintWriter writer) {
		// Each label line after the first starts with a space because of the "\n " separator. The
		// stack trace and user agent start on their own lines. No line break follows the browser
		// value.
		writer.print(formatTimestamp(entry.getTimestamp()) + "\n ");
		writer.print("Project Name: " + entry.getProjectName() + "\n ");
		writer.print("User: " + entry.getUser() + "\n ");
		writer.print("URL: " + entry.getUrl() + "\n ");
		writer.print("Stacktrace: \n" + entry.getStacktrace() + "\n");
		writer.print("User Agent: \n" + entry.getBrowser());
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedJavaScriptErrorLog entry, PrintWriter writer) {
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	protected LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		// The unchecked cast narrows the factory's wrapper to the JavaScript error entry types
		// that the base class works with.
		return (LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>) JavaScriptErrorShortLogService
				.createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean logEntryMatchesRegex(Pattern regex, ShortJavaScriptErrorLog entry) {

		// Fields are tried in order and the first one that contains a match wins. The error
		// message is searched although the short writer does not print it, while the stack trace
		// is printed but not searched.
		if (regex.matcher(entry.getUser()).find()) {
			return true;
		}

		// The timestamp is searched twice: first as local Date.toString text, then as raw epoch
		// milliseconds.
		if (regex.matcher(new Date(entry.getTimestamp()).toString()).find()) {
			return true;
		}

		if (regex.matcher(Long.toString(entry.getTimestamp())).find()) {
			return true;
		}

		if (regex.matcher(entry.getProjectName()).find()) {
			return true;
		}

		if (regex.matcher(entry.getUrl()).find()) {
			return true;
		}

		if (regex.matcher(entry.getErrorMessage()).find()) {
			return true;
		}

		if (regex.matcher(entry.getBrowser()).find()) {
			return true;
		}

		// False here means that none of the seven searched fields contained a match.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getExportedFilename() {
		// Returns the base name used for the exported file.
		return "MelnevoJavaScriptErrorLogExport";
	}

}
