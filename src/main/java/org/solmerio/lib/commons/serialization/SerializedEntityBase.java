package org.solmerio.lib.commons.serialization;

/**
 * An entity of a Java serialization stream (object, string, class descriptor, ...) held in a
 * {@link SerializedEntityPool}. Entities refer to each other by handle; handle 0 stands for null.
 */
public abstract class SerializedEntityBase {

	/** The pool the entity belongs to. */
	private final SerializedEntityPool pool;

	/** The handle of the entity in its pool. */
	private final int handle;

	/** Creates the entity and registers it in the pool with the next free handle. */
	protected SerializedEntityBase(SerializedEntityPool pool) {
		this.pool = pool;
		this.handle = pool.register(this);
	}

	/** Returns the handle of the entity in its pool. */
	public int getHandle() {
		return handle;
	}

	/** Returns the pool the entity belongs to. */
	public SerializedEntityPool getPool() {
		return pool;
	}
}
