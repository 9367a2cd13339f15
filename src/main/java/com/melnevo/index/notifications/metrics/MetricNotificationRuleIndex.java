/*
 * Registers a global, compressed and backed-up index whose values are MetricNotificationRules,
 * stored by serialization under string keys. MetricNotifier opens it and reads all entries to
 * evaluate each stored rule list.
 */
package com.melnevo.index.notifications.metrics;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This global index contains Metric Notification Rules for each user.
 */
@Index(name = MetricNotificationRuleIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class MetricNotificationRuleIndex extends SerializationBasedValueIndexBase<MetricNotificationRules>
		implements IGlobalIndex {

	// Name under which the index is registered through the annotation.
	public static final String INDEX_NAME = "metric-notification-rules";

	/** Constructor */
	public MetricNotificationRuleIndex(IStore store) {
		super(store);
	}

}
