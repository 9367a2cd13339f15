/*
 * Declares the global index "analysis-profiles", which stores AnalysisProfile values through the
 * serialization-based value index base. The Index annotation marks its storage as compressed and
 * backed up. The class adds no behavior of its own, so all reads and writes use the inherited base
 * methods.
 */
package org.solmerio.engine.index.configuration.indexes;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The {@link AnalysisProfile}s. */
@Index(name = AnalysisProfileIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class AnalysisProfileIndex extends SerializationBasedValueIndexBase<AnalysisProfile>
		implements IGlobalIndex {

	/** Name of index */
	public static final String INDEX_NAME = "analysis-profiles";

	/** Constructor. */
	public AnalysisProfileIndex(IStore store) {
		// The store is passed unchanged to the base class constructor.
		super(store);
	}
}
