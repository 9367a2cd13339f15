package org.solmerio.engine.persistence.store.util;

import org.jspecify.annotations.NonNull;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps strings to local numerical ids and back.
 */
public interface IStringAbbreviator {

	/** Returns the id of the given string, creating a new one if the string is not known yet. */
	int abbreviate(@NonNull String string) throws StorageException;

	/** Returns the string of the given id. */
	@NonNull
	String unabbreviate(int id) throws StorageException;
}
