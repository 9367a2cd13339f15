package org.solmerio.engine.service.user;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility methods for resolving the authors of repository log entries to
 * users.
 */
public class UserResolveUtils {

	/**
	 * Resolves the authors of all non-null repository log entries in the given
	 * list.
	 */
	public static List<UserResolvedRepositoryLogEntry> resolveRepositoryLogEntryUsers(
			List<? extends RepositoryLogEntry> entries, UserAliasLookup userAliasLookup) {

		// Null entries are dropped rather than mapped, so the result can be shorter than the
		// input.
		return CollectionUtils.filterAndMap(entries, Objects::nonNull, entry -> new UserResolvedRepositoryLogEntry(entry,
				userAliasLookup.resolveUserAndSanitize(entry.getAuthor())));

	}

}
