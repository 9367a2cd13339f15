package org.solmerio.engine.core.driver.instance;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * The context of an execution of processors: the temporary directory and the shutdown hooks to
 * run when the execution is done.
 */
public class ExecutionContext {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Factory for temporary files in the execution's temporary directory. */
	private final TempFileFactory tempFileFactory;

	/** The registered shutdown hooks. */
	private final List<IShutdownHook> shutdownHooks = new ArrayList<>();

	/** Constructor. */
	public ExecutionContext(File tempDirectory) {
		tempFileFactory = new TempFileFactory(tempDirectory);
	}

	/** Returns the factory for temporary files. */
	/* package */ TempFileFactory getTempFileFactory() {
		return tempFileFactory;
	}

	/** Adds a hook to run on {@link #performShutdown()}. */
	/* package */ synchronized void addShutdownHook(IShutdownHook hook) {
		shutdownHooks.add(hook);
	}

	/**
	 * Runs the shutdown hooks, in the reverse order of their registration. A failing hook is
	 * logged and does not keep the others from running.
	 */
	public synchronized void performShutdown() {
		List<IShutdownHook> hooks = new ArrayList<>(shutdownHooks);
		shutdownHooks.clear();
		Collections.reverse(hooks);
		for (IShutdownHook hook : hooks) {
			try {
				hook.performShutdown();
			} catch (SolmeRioException | RuntimeException e) {
				LOGGER.error("Shutdown hook " + hook + " failed: " + e.getMessage(), e);
			}
		}
	}
}
