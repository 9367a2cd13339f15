/*
 * Joins repository log entries with their element history and narrows commit logs for data
 * privacy. The history join collects each entry's uniform path, fetches history for all of them in
 * one index call and pairs the results by position. The privacy filter reads an option from global
 * storage and checks the caller's project permission before deciding whether to keep only the
 * current user's commits.
 */
package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utilities for repository log file services.
 */
public class RepositoryLogFileUtils {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Adds information from the history index to the given log file entries.
	 */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(
			List<RepositoryLogFileEntry> logFileEntries, ElementHistoryIndex elementHistoryIndex)
			throws StorageException {
		List<String> uniformPaths = CollectionUtils.map(logFileEntries, RepositoryLogFileEntry::getUniformPath);
		// One batched lookup for all paths; the loop below reads entry i of this list for path i,
		// so it relies on the results keeping the order of the requested paths.
		List<ElementHistoryEntry> historyEntries = elementHistoryIndex.getValues(uniformPaths);
		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>();
		for (int i = 0; i < logFileEntries.size(); i++) {
			ElementHistoryEntry historyEntry = historyEntries.get(i);
			String uniformPath = uniformPaths.get(i);
			// Entries without history are logged and dropped, so the result can be shorter than
			// the input, e.g. three log entries with one miss give two.
			if (historyEntry == null) {
				LOGGER.error("No history entry found for " + uniformPath);
			} else {
				result.add(new RepositoryLogFileHistoryEntry(uniformPath, historyEntry));
			}
		}
		return result;
	}

	/**
	 * Filters the log of commits if {@link DataPrivacyOption#limitDevelopersLogToOwnCommits} is enabled and the current
	 * user does not have the required permissions to see other user's data.
	 */
	public static <T extends IRepositoryLogEntry> List<T> applyDataPrivacyFilterToLog(List<T> log,
			GlobalStorageSystem globalStorageSystem, ServicePermissions servicePermissions, User currentUser,
			UserAliasLookup userAliasLookup) throws StorageException {

		DataPrivacyOption dataPrivacyOptions = DataPrivacyOption.getDataPrivacyOption(globalStorageSystem);

		// Both conditions must hold for filtering; with the option off or the permission granted,
		// the input list is returned unchanged.
		if (dataPrivacyOptions.limitDevelopersLogToOwnCommits
				&& !servicePermissions.userHasProjectPermission(EProjectPermission.VIEW_ALL_USER_DATA)) {
			// Each author is passed through the alias lookup before the comparison, so an entry is
			// kept when its author resolves to the current username.
			return CollectionUtils.filter(log,
					entry -> currentUser.getUsername().equals(userAliasLookup.resolveAlias(entry.getAuthor())));
		}
		return log;
	}
}
