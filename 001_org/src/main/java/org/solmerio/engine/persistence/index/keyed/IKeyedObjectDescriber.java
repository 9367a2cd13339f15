package org.solmerio.engine.persistence.index.keyed;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for describing objects that can be indexed by an
 * {@link KeyedObjectIndexBase}.
 */
public interface IKeyedObjectDescriber<T> {

	/** Extracts the id of an object */
	String getId(T object);

	/**
	 * Returns all keys which are supported for this object.
	 */
	List<String> getKeys(T object);

	/**
	 * returns a function that can be used to extract the value of a specific
	 * key. Each key must be supported by {@link #getKeys(Object)}.
	 */
	Function<T, String> getValueAccessor(String key);

	/** Returns the data type for a given key */
	EKeyedObjectType getType(String key);

	/** Serialize the object. Used by the index. */
	byte[] serialize(T object) throws StorageException;

	/** Deserializes the object. Used by the index. */
	T deserialize(byte[] object) throws StorageException;
}
