/*
 * Global log index for critical events, stored compressed, with ShortCriticalEventLog entries and
 * DetailedServiceLog details. All behavior comes from LogIndexBase; the constructor only hands the
 * store to it.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index collecting critical events */
@Index(name = CriticalEventLogIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class CriticalEventLogIndex extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>
		implements IGlobalIndex {

	/** Public index identifier */
	public static final String INDEX_NAME = "critical-event-log";

	/** Constructor. */
	public CriticalEventLogIndex(IStore store) {
		super(store);
	}
}
