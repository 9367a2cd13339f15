/*
 * Turns repository log file entries into history-bearing entries by looking up each file's element
 * history, and narrows repository log entries to the current user's own commits when a privacy
 * option requires it. The two static methods do not depend on each other and share no state.
 */
package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class RepositoryLogFileUtils {

	/**
	 * Inputs and history lookups are paired by position, so the result has the same size and order
	 * as entries, and an empty input list gives an empty result. The i-th history value is assumed
	 * to belong to the i-th uniform path.
	 */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(
			List<RepositoryLogFileEntry> entries, ElementHistoryIndex historyIndex)
			throws StorageException {
		List<String> uniformPaths = CollectionUtils.map(entries,
				RepositoryLogFileEntry::getUniformPath);
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(uniformPaths,
				true);
		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			// The path is taken from the input entry, while all other history data comes from the
			// looked-up value at the same index.
			result.add(new RepositoryLogFileHistoryEntry(uniformPaths.get(i),
					historyEntries.get(i)));
		}
		return result;
	}


	/**
	 * Filter out all logs not related to the current developer. If the feature is
	 * enabled and the current user does not have view permissions to user data, only
	 * commits by the user himself are returned.
	 */
	public static <T extends RepositoryLogEntry> List<T> applyDataPrivacyFilterToLog(List<T> entries,
			SchemaAwareStorageSystem globalStorageSystem, ServicePermissions permissions, User currentUser, UserAliasLookup userAliasLookup) throws StorageException {
		DataPrivacyOption dataPrivacyOption = DataPrivacyOption.getDataPrivacyOption(globalStorageSystem);

		// Filtering happens only when both conditions hold: the option limits developers to their
		// own commits, and the user lacks VIEW_ALL_USER_DATA. If either condition fails, every
		// entry is kept.
		if (dataPrivacyOption.limitDevelopersLogToOwnCommits && !permissions.userHasProjectPermission(EProjectPermission.VIEW_ALL_USER_DATA)) {
			// An entry is kept only if its author's resolved alias equals the current username
			// exactly. An author whose alias does not resolve to that name is dropped.
			return CollectionUtils.filter(entries, element -> currentUser.getUsername().equals(userAliasLookup.resolveAlias(element.getAuthor())));
		}

		// The input list itself is returned unchanged, not a copy.
		return entries;
	}
}
