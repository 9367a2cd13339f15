/*
 * Index that stores ArchitectureAssessmentInfo values through the serialization-based value base.
 * The Index annotation registers it under INDEX_NAME with branched and compressed storage. It adds
 * no logic beyond passing the store to its superclass.
 */
package com.melnevo.index.architecture;

import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index connecting ArchitectureDefinitionIndex slices with ArchitectureAssessment instances. */
@Index(name = ArchitectureAssessmentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ArchitectureAssessmentIndex extends SerializationBasedValueIndexBase<ArchitectureAssessmentInfo>
		implements IProjectIndex {

	// The Index annotation above uses this constant as the index name.
	public static final String INDEX_NAME = "architecture-assessment";

	public ArchitectureAssessmentIndex(IStore store) {
		super(store);
	}
}
