package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Writes a {@link PrintWriter} debug dump of persisted index data.
 */
public interface IDebugDumper extends IDebugDumperFunction {

	/**
	 * Returns the name used for the dump file. This should describe what kind
	 * of data is dumped.
	 */
	String getName();

	/** Determines if the dump is specific for a project. */
	boolean isProjectSpecific();

	/**
	 * Creates a new dumper from a lambda function.
	 */
	static IDebugDumper create(final String name, final boolean projectSpecific,
			final IDebugDumperFunction function) {
		// Adapter that turns a plain function into a dumper, so a lambda can be registered
		// together with its file name and project flag.
		return new IDebugDumper() {

			@Override
			public void dump(IStorageSystemProvider rootStorageSystem, String projectName, PrintWriter writer)
					throws StorageException, IOException {
				// Only delegates the call. Exceptions from the function propagate unchanged to the
				// caller.
				function.dump(rootStorageSystem, projectName, writer);
			}

			@Override
			public boolean isProjectSpecific() {
				return projectSpecific;
			}

			@Override
			public String getName() {
				return name;
			}
		};
	}

}
