/*
 * Builds a semicolon-separated table that counts how often each user called each service, using
 * the service log entries passed in. writeEntries collects the sorted user columns and calls
 * createServiceUserMatrix, which builds one row of counters per service. writeEntries then prints
 * a header row followed by one row per service. Logs of every project are read, and no regex
 * filtering is applied.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/** Log download for Service-User matrix */
@ASolmeRioService(id = "service-user-matrix-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows downloading the user-service-matrix as a file.")
public class ServiceUserMatrixLogDownloadService extends
		LogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	/** The delimiter for the columns in the CSV file. */
	private static final String DELIMITER = ";";

	/** Remove a string of the form p/projectname/ (pretty URL). */
	private static final Pattern REMOVE_PROJECT_PREFIX_PATTERN = Pattern.compile("p/.*?/");

	/**
	 * Remove the rest of the path, starting at a / that is not followed by any dot.
	 */
	private static final Pattern REMOVE_REST_OF_PATH_PATTERN = Pattern.compile("/[^.]*$");

	/** {@inheritDoc} */
	@Override
	protected void writeEntries(LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> index,
			PrintWriter writer, List<ShortServiceLog> logEntries) throws StorageException {

		// Users are taken from the global user index as well as from the log, so a user with no
		// calls still gets a column of zeros.
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);

		// The set merges names found in both sources, so each user gets exactly one column.
		// Sorting fixes the column order that the header and every row share.
		Set<String> users = new HashSet<>();
		users.addAll(userIndex.getAllKeys());
		for (ShortServiceLog singleEntry : logEntries) {
			users.add(singleEntry.getUsername());
		}
		List<String> usernames = new ArrayList<>(users);
		Collections.sort(usernames);

		TwoDimHashMap<String, String, Integer> userServiceMatrix = createServiceUserMatrix(logEntries, usernames);

		writer.print("Target/User");
		for (String username : usernames) {
			writer.print(DELIMITER + username);
		}
		writer.println();

		// Each row writes its counts in the same sorted user order as the header, e.g. "foo;0;3"
		// for users alice and bob.
		for (String serviceName : userServiceMatrix.getFirstKeys()) {
			writer.print(serviceName);
			for (String username : usernames) {
				writer.print(DELIMITER + userServiceMatrix.getValue(serviceName, username));
			}
			writer.println();
		}
	}

	/** Creates statistics which service is used by which user */
	private static TwoDimHashMap<String, String, Integer> createServiceUserMatrix(
			List<ShortServiceLog> logEntries,
			List<String> usernames) {
		TwoDimHashMap<String, String, Integer> serviceUserMatrix = new TwoDimHashMap<>();
		for (ShortServiceLog singleEntry : logEntries) {
			String service = singleEntry.getTarget();
			// Strips pretty-URL project prefixes, then cuts from the first slash whose remainder
			// has no dot. For example, "p/demo/foo/bar" becomes "foo/bar" and then "foo", while
			// "a/b.c" stays unchanged.
			service = REMOVE_PROJECT_PREFIX_PATTERN.matcher(service).replaceAll("");
			service = REMOVE_REST_OF_PATH_PATTERN.matcher(service).replaceAll("");
			String username = singleEntry.getUsername();
			// Since usernames holds every entry's user, this check fails only on a service's first
			// entry. The row is then zero-filled for all columns, so every printed cell holds a
			// number and the increment below starts from 0.
			if (!serviceUserMatrix.containsKey(service, username)) {
				// all services have all users - default value
				for (String key : usernames) {
					serviceUserMatrix.putValue(service, key, 0);
				}
			}
			serviceUserMatrix.putValue(service, username,
					serviceUserMatrix.getValue(service, username) + 1);
		}
		return serviceUserMatrix;

	}

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> getLogIndex(
			ELogLevel minLogLevel, String projectName) throws StorageException {
		// The project name is not used here; service logs of all projects are read.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllServiceLogIndexes(
				getServiceInfo().getRootStorageSystemProvider()),
				minLogLevel);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean logEntryMatchesRegex(Pattern regex, ShortServiceLog entry) {
		// all service log matrix entries match as no filtering by regex is possible
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected String getExportedFilename() {
		return "MelnevoServiceUserMatrixLogExport";
	}
}
