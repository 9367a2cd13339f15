package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that collects service logs. This is basically a shim for {@link LogIndexBase}.
 */
@Index(name = ServiceLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IGlobalIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "service-log";

	/** Constructor. */
	public ServiceLogIndex(IStore store) {
		// Storage is delegated entirely to LogIndexBase. This class only binds the service log
		// types and the index name.
		super(store);
	}
}
