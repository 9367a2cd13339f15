/*
 * Runs after a revision's analysis and prunes the architecture upload state index, and declares
 * that index among its write stores alongside those of its base class.
 */
package com.melnevo.index.architecture.external;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Updates the architecture upload state index after a revision finishes. */
@ASolmeRioProcessor(description = "Updates the architecture upload state index.")
public class ArchitectureUploadStateCleanupTrigger extends PostRevisionAnalysisTriggerBase {

    @Override
    public void execute() throws StorageException {
        ArchitectureUploadAnalysisStateIndex stateIndex = openIndexInProject(
                ArchitectureUploadAnalysisStateIndex.class);

        // Entries on the scheduling commit's branch at or before its timestamp are dropped; later
        // entries and other branches stay untouched.
        stateIndex.removeAllEntriesBeforeOrAt(jobDescriptor.getSchedulingCommit());
    }

    @Override
    public Set<String> getTransitiveWriteStores() {
        return CollectionUtils.unionSet(super.getTransitiveWriteStores(),
                Collections.singleton(ArchitectureUploadAnalysisStateIndex.INDEX_NAME));
    }
}
