/*
 * Clears a clone index store of chunks for every key in a content delta before the inherited
 * building continues. Both added-or-changed and deleted keys are purged by their string form,
 * after the parent's own setup.
 */
package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.code_clones.index.CloneIndexBuilder;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Synchronizes a clone index by updating the content based on changes in the
 * content index.
 * 
 */
@ASolmeRioProcessor(description = "Synchronizes a clone index by updating the content based on changes in the content index.")
public class CloneIndexSynchronizer extends CloneIndexBuilder {

	/** Delta describing the changes in content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", description = "The delta describing the changes in content index.")
	public KeyDelta delta;

	/** {@inheritDoc} */
	@Override
	protected void setUp(ITokenResource root) throws SolmeRioException {
		// The parent's setup runs before any chunk is removed through the inherited store.
		super.setUp(root);

		getLogger().info("Processing delta with size " + delta.size());
		// Changed keys are purged as well, so chunks from a file's earlier content are not kept
		// beside its new ones.
		for (StorageKey key : delta.getAddedOrChangedKeys()) {
			store.removeChunks(key.getAsString());
		}
		// Deleted keys only need their chunks dropped.
		for (StorageKey key : delta.getDeletedKeys()) {
			store.removeChunks(key.getAsString());
		}
	}
}
