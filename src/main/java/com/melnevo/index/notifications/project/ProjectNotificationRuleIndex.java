/*
 * Declares the global index, stored compressed and with backup, that holds
 * ProjectNotificationRules values; ProjectNotifier reads the rules from it under the key "rules".
 */
package com.melnevo.index.notifications.project;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index holding the project notification rules. */
@Index(name = ProjectNotificationRuleIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ProjectNotificationRuleIndex extends SerializationBasedValueIndexBase<ProjectNotificationRules>
		implements IGlobalIndex {

	/** Storage name of the index. */
	public static final String INDEX_NAME = "project-notification-rules";

	/** Constructor. */
	public ProjectNotificationRuleIndex(IStore store) {
		// All storage handling comes from the base class; this class adds only the index name, the
		// storage options and the value type.
		super(store);
	}
}
