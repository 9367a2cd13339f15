package org.solmerio.engine.persistence.index;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A value index whose keys are uniform paths (in their string form). */
public interface IUniformPathKeyIndex<T> extends IStringKeyIndex<T> {

	/** Returns the value stored for the uniform path (under its string form), or null if there is none. */
	default T getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/**
	 * Returns the values stored for the uniform paths, in the order of the paths; paths without a value yield null.
	 */
	default List<T> getValuesForUniformPaths(List<UniformPath> uniformPaths) throws StorageException {
		return getValues(CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	/** Stores the values under the string forms of their uniform paths. */
	default void setValuesForUniformPaths(PairList<UniformPath, T> entries) throws StorageException {
		PairList<String, T> stringKeyEntries = new PairList<>(entries.size());
		entries.forEach((uniformPath, value) -> stringKeyEntries.add(uniformPath.toString(), value));
		setValues(stringKeyEntries);
	}

	/** Removes the values stored for the uniform paths. */
	default void removeValuesForUniformPaths(Collection<UniformPath> uniformPaths) throws StorageException {
		removeValues(CollectionUtils.map(uniformPaths, UniformPath::toString));
	}
}
