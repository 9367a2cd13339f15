/*
 * Gives option indices a common type: a value index over the given store whose values are IOption
 * objects.
 */
package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** Common base class for option indices. */
public class OptionIndexBase extends SerializationBasedValueIndexBase<IOption> {

	/** Constructor */
	public OptionIndexBase(IStore store) {
		// Adds nothing of its own; the store is simply passed to the superclass.
		super(store);
	}
}
