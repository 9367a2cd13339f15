package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Just the functional part of a {@link IDebugDumper}.
 */
@FunctionalInterface
public interface IDebugDumperFunction {
	/** See {@link IDebugDumper#dump(IStorageSystemProvider, String, PrintWriter)}. */
	void dump(IStorageSystemProvider rootStorageSystemProvider, String projectName, PrintWriter writer)
			throws StorageException, IOException;
}
