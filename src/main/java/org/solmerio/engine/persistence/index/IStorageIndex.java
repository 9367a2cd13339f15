package org.solmerio.engine.persistence.index;

import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Base interface for indices.
 * <p>
 * Indicates that an index is either global (see {@link IGlobalIndex}) or project-based (see
 * {@link IProjectIndexBase}).
 * <p>
 * <b>Note:</b> Type metadata is determined by the {@link Index} annotation.
 */
public sealed interface IStorageIndex extends IIndexLike<IStorageIndex> permits IGlobalIndex, IProjectIndexBase {

	/**
	 * Returns the name of the index (see {@link Index#name()}).
	 */
	default String getName() {
		// getClass() is the runtime class, so each concrete index must carry its own Index
		// annotation.
		return getIndexAnnotation(getClass()).name();
	}

	/**
	 * Returns the {@link Index} annotation attached to the given index-class.
	 */
	static Index getIndexAnnotation(Class<? extends IStorageIndex> indexClass) {
		return ReflectionUtils.getAnnotation(indexClass, Index.class);
	}
}
