package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A value index whose keys are uniform paths (in their string form). */
public interface IUniformPathKeyIndex<T> extends IStringKeyIndex<T> {

	/** Returns the value stored for the uniform path (under its string form), or null if there is none. */
	default T getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}
}
