package org.solmerio.engine.persistence.index;

/**
 * Common base of all index-like types, i.e. storage indices and utility indices.
 * 
 * @see IStorageIndex
 * @see IUtilityIndex
 */
public sealed interface IIndexLike<T extends IIndexLike<T>>
permits IStorageIndex, IUtilityIndex {
}
