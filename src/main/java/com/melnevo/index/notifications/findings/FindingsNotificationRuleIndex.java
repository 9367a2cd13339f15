/*
 * Registers a global index named "findings-notification-rules" whose values are
 * FindingsNotificationRules objects, stored compressed and included in backups through the
 * annotation options; it adds no behavior beyond its name and options.
 */
package com.melnevo.index.notifications.findings;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** A index which stores a list of {@link FindingsNotificationRule}s for each user */
@Index(name = FindingsNotificationRuleIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class FindingsNotificationRuleIndex extends SerializationBasedValueIndexBase<FindingsNotificationRules> implements
		IGlobalIndex {

	/** Name of index. */
	public static final String INDEX_NAME = "findings-notification-rules";

	/** Constructor. */
	public FindingsNotificationRuleIndex(IStore store) {
		// The store goes straight to the base class, and this class keeps no state of its own.
		super(store);
	}
}
