/*
 * Adapts a raw clone index into a clone index store. The framework fills the public index field
 * from the "index" parameter's "ref" attribute, and process hands the work to that index.
 */
package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;

/**
 * Factory that provides an {@link ICloneIndexStore} from a
 * {@link RawCloneIndex}.
 * 
 */
@ASolmeRioProcessor(description = "Factory that provides an "
		+ "ICloneIndexStore from a RawCloneIndex.")
public class CloneIndexStoreAdapterFactory extends SolmeRioProcessorBase {

	/** The index to adapt. */
	@ASolmeRioFieldParameter(parameter = "index", attribute = "ref", description = "The index to adapt.")
	public RawCloneIndex index;

	/** {@inheritDoc} */
	@Override
	public ICloneIndexStore process() {
		// Nothing is held here, so each call asks the index for its store again.
		return index.createCloneIndexStore();
	}
}
