package org.solmerio.engine.persistence.index.collections;

/**
 * Ordinals are stored as one byte in each entry, so constants must not be reordered and at most
 * 256 may exist.
 */
enum EDurableCollectionOperation {
    /** Format: parameter = full serialized collection. */
    SNAPSHOT,
    /** Format: no parameter expected. */
    CLEAR,
    /** Format: parameter = single serialized element. */
    ADD,
    /** Format: parameter = single serialized element. */
    REMOVE;
}
