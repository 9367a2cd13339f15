package org.solmerio.engine.core.driver.runner;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.lib.commons.options.AOption;
import org.solmerio.lib.commons.options.CommandLine;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.options.OptionException;
import org.solmerio.lib.commons.options.OptionRegistry;

/**
 * Base class of the programs (the server and command line tools). A program is started with
 * <pre>
 * java org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase &lt;program class&gt; [options]
 * </pre>
 * which creates the program class (a subclass with a public constructor without arguments),
 * applies the options to its methods annotated with {@link AOption} or {@link Option}, loads the
 * bundles and calls {@link #doRun()}.
 * <p>
 * The bundles are loaded in the order of {@link #BUNDLE_IDS}, each bundle before those that use
 * it: for each id whose class {@code <id>.BundleContext} exists, that class (a
 * {@link BundleContextBase}) is created with the {@link BundleInfo} of the bundle. The bundle's
 * classes are in the class path entry of its context class; its location is the directory
 * {@code <id>} in that class path directory, or next to that jar.
 */
public abstract class SolmeRioRunnableBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Ids of the bundles, in the order they are loaded. */
	private static final List<String> BUNDLE_IDS = List.of("org.solmerio.engine.index", "org.solmerio.engine.service",
			"org.solmerio.engine.sourcecode", "org.solmerio.engine.abap", "eu.galriro.solmerio.engine.testgap",
			"com.melnevo.core", "com.melnevo.check", "com.melnevo.index", "com.melnevo.service", "com.melnevo.ui",
			"com.melnevo.landing");

	/** Name of the class of a bundle's context within the bundle's package. */
	private static final String BUNDLE_CONTEXT_CLASS_NAME = "BundleContext";

	/** The command line of this program; set when the program is run. */
	private CommandLine commandLine;

	/**
	 * Starts the program whose class name is the first argument, passing it the other arguments
	 * as options.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Usage: " + SolmeRioRunnableBase.class.getName() + " <program class> [options]");
			System.exit(1);
			return;
		}

		SolmeRioRunnableBase program;
		try {
			program = Class.forName(args[0]).asSubclass(SolmeRioRunnableBase.class).getConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			System.err.println("Program class not found: " + args[0]);
			System.exit(1);
			return;
		} catch (ClassCastException e) {
			System.err.println("Program class " + args[0] + " does not extend " + SolmeRioRunnableBase.class.getName());
			System.exit(1);
			return;
		} catch (ReflectiveOperationException e) {
			System.err.println("Could not create program " + args[0] + ": " + e);
			System.exit(1);
			return;
		}
		program.run(Arrays.copyOfRange(args, 1, args.length));
	}

	/** Applies the options, loads the bundles and runs the program. */
	private void run(String[] args) {
		LoggingUtils.initLogger();

		commandLine = new CommandLine(new OptionRegistry(this));
		try {
			String[] remainingArguments = commandLine.parse(args);
			if (remainingArguments.length > 0) {
				throw new OptionException("Unsupported arguments: " + String.join(" ", remainingArguments));
			}
		} catch (OptionException e) {
			System.err.println(e.getMessage());
			printUsageAndExit();
		}

		loadBundles();
		doRun();
	}

	/** Prints the usage of this program and exits with code 1. */
	protected void printUsageAndExit() {
		System.err.println("Usage: " + SolmeRioRunnableBase.class.getName() + " " + getClass().getName()
				+ " [options]");
		if (commandLine == null) {
			commandLine = new CommandLine(new OptionRegistry(this));
		}
		commandLine.printUsage(System.err);
		System.exit(1);
	}

	/** Loads the bundles. If a bundle context fails, the program exits with code 1. */
	private static void loadBundles() {
		for (String bundleId : BUNDLE_IDS) {
			Class<? extends BundleContextBase> contextClass;
			try {
				contextClass = Class.forName(bundleId + "." + BUNDLE_CONTEXT_CLASS_NAME)
						.asSubclass(BundleContextBase.class);
			} catch (ClassNotFoundException e) {
				LOGGER.debug("Bundle " + bundleId + " is not present");
				continue;
			}

			try {
				BundleInfo bundleInfo = createBundleInfo(bundleId, contextClass);
				LOGGER.debug("Loading bundle " + bundleId + " from " + bundleInfo.getClassesDirectory());
				contextClass.getConstructor(BundleInfo.class).newInstance(bundleInfo);
			} catch (InvocationTargetException e) {
				LOGGER.fatal("Loading bundle " + bundleId + " failed: " + e.getCause().getMessage(), e.getCause());
				System.exit(1);
			} catch (ReflectiveOperationException | URISyntaxException e) {
				LOGGER.fatal("Loading bundle " + bundleId + " failed: " + e.getMessage(), e);
				System.exit(1);
			}
		}
	}

	/** Creates the info for the bundle whose context is the given class. */
	private static BundleInfo createBundleInfo(String bundleId, Class<?> contextClass) throws URISyntaxException {
		CodeSource codeSource = contextClass.getProtectionDomain().getCodeSource();
		File classesDirectory = new File(codeSource.getLocation().toURI()).getAbsoluteFile();
		File locationRoot = classesDirectory;
		if (!classesDirectory.isDirectory()) {
			locationRoot = classesDirectory.getParentFile();
		}
		return new BundleInfo(bundleId, new File(locationRoot, bundleId), classesDirectory);
	}

	/** Does the work of the program, after the options were applied and the bundles loaded. */
	protected abstract void doRun();
}
