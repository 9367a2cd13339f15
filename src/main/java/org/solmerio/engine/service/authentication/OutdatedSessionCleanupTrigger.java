package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * This trigger cleans up outdated session entries. Sessions that expire within
 * the next day are removed as well.
 */
public class OutdatedSessionCleanupTrigger extends MaintenanceTriggerBase {

	/** Removes all sessions without expiry or expiring before one day from now. */
	public void execute() throws StorageException {
		// Sessions that expire within the next day are also removed, so a session never outlives
		// the next cleanup run by much.
		long deleteTimestamp = DateUtils.getNow().getTime()
				+ DateUtils.daysToMilliseconds(1);

		SessionIndex sessionIndex = IndexUtils
				.getGlobalPartition(rootStorageSystemProvider)
				.openGlobalIndex(SessionIndex.class, null);

		PairList<String, Long> allEntries = sessionIndex.getAllEntries();
		List<String> tokensToDelete = new ArrayList<>();
		for (int i = 0; i < allEntries.size(); i++) {
			Long expires = allEntries.getSecond(i);
			// Entries with no expiry time are treated as outdated and removed.
			if (expires == null || expires < deleteTimestamp) {
				tokensToDelete.add(allEntries.getFirst(i));
			}
		}
		// tokensToDelete may still be empty here even when there are entries.
		if (!allEntries.isEmpty()) {
			sessionIndex.removeValues(tokensToDelete);
		}

	}
}
