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
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * This service provides the possibility to download the user-service matrix
 * computed from the service log.
 */
@ASolmeRioService(id = "service-user-matrix-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows downloading the user-service-matrix as a file.")
public class ServiceUserMatrixLogDownloadService
		extends LogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	private static final String DELIMITER = ";";

	/** Removes the project prefix from a string, e.g. p/<project id>. */
	private static final Pattern REMOVE_PROJECT_PREFIX_PATTERN = Pattern.compile("p/.*?/");

	/**
	 * Removes the rest of the path starting at the first slash that is not
	 * followed by a dot, e.g. revision/revision-1//2016/11/20/082556 -> revision,
	 * but keeps the path of the .htm
	 */
	private static final Pattern REMOVE_REST_OF_PATH_PATTERN = Pattern.compile("/[^.]*$");

	@Override
	protected void writeEntries(LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> index,
			PrintWriter writer, List<ShortServiceLog> logEntries) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);

		Set<String> users = new HashSet<>();
		users.addAll(userIndex.getAllKeys());
		// Also add users that only appear in the log entries
		for (ShortServiceLog singleEntry : logEntries) {
			users.add(singleEntry.getUsername());
		}

		// Ensure that the user list is always sorted, so the output is stable
		List<String> usernames = new ArrayList<>(users);
		Collections.sort(usernames);

		TwoDimHashMap<String, String, Integer> userServiceMatrix = createServiceUserMatrix(logEntries, usernames);

		writer.print("Target/User");
		for (String username : usernames) {
			writer.print(DELIMITER + username);
		}
		writer.println();

		for (String serviceName : userServiceMatrix.getFirstKeys()) {
			writer.print(serviceName);
			for (String username : usernames) {
				writer.print(DELIMITER + userServiceMatrix.getValue(serviceName, username));
			}
			writer.println();
		}
	}

	/**
	 * Creates a matrix measuring how often which user called a particular service by counting all given log entries.
	 */
	private static TwoDimHashMap<String, String, Integer> createServiceUserMatrix(List<ShortServiceLog> logEntries,
			List<String> usernames) {
		TwoDimHashMap<String, String, Integer> serviceUserMatrix = new TwoDimHashMap<>();
		for (ShortServiceLog singleEntry : logEntries) {
			String service = singleEntry.getTarget();

			service = REMOVE_PROJECT_PREFIX_PATTERN.matcher(service).replaceAll("");
			service = REMOVE_REST_OF_PATH_PATTERN.matcher(service).replaceAll("");

			String username = singleEntry.getUsername();
			if (!serviceUserMatrix.containsKey(service, username)) {
				for (String key : usernames) {
					serviceUserMatrix.putValue(service, key, 0);
				}
			}

			serviceUserMatrix.putValue(service, username, serviceUserMatrix.getValue(service, username) + 1);
		}
		return serviceUserMatrix;
	}

	@Override
	protected LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> getLogIndex(ELogLevel minLogLevel, String project)
			throws StorageException {
		return new LogIndexesWrapper<>(
				LogServiceUtils.getAllServiceLogIndexes(getServiceInfo().getRootStorageSystemProvider()), minLogLevel);
	}

	@Override
	protected boolean logEntryMatchesRegex(Pattern regex, ShortServiceLog entry) {
		// No regex filtering is applied for the matrix export.
		return true;
	}

	@Override
	protected String getExportedFilename() {
		return "MelnevoServiceUserMatrixLogExport";
	}
}
