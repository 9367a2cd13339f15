/*
 * Persistent global index named "dashboard-templates" that holds DashboardTemplateDescriptor
 * values, stored compressed and with backup per its storage options. Value serialization comes
 * from the base class, so this class only binds the name, the options and the value type.
 */
package com.melnevo.index.dashboard.templates;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index containing {@link DashboardTemplateDescriptor}s. */
@Index(name = DashboardTemplateIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class DashboardTemplateIndex extends SerializationBasedValueIndexBase<DashboardTemplateDescriptor>
		implements IGlobalIndex {

	/** Index name constant. */
	public static final String INDEX_NAME = "dashboard-templates";

	/** Constructor. */
	public DashboardTemplateIndex(IStore store) {
		super(store);
	}
}
