package org.solmerio.engine.persistence.index;

/** A value index whose keys are uniform paths (in their string form). */
public interface IUniformPathKeyIndex<T> extends IStringKeyIndex<T> {
	// marker interface
}
