package com.melnevo.ui.build;

import com.melnevo.jsbuild.JavaScriptManager;
import com.melnevo.jsbuild.compiler.CompilationException;
import com.melnevo.ui.BundleContext;

import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.options.AOption;

/**
 * Allows to run the JavaScript compilation without running a full Melnevo instance. Optimal for debugging issues with
 * the JavaScript build.
 */
public class JavaScriptStandaloneCompiler extends SolmeRioRunnableBase {

	/**
	 * The properties that override the system-wide properties that we still read from the compile.properties file. This
	 * gets passed to the {@link JavaScriptManager}.
	 */
	private final Properties overrideProperties = new Properties();

	/** Allows to configure the compiler. */
	@AOption(shortName = 'p', longName = "properties", description = "Allows to set properties that override those in the compile.properties file. The format is key=value")
	public void setProperties(String propertiesString) {
		// The limit of 2 splits only at the first '=', so "a=b=c" sets key "a" to "b=c".
		String[] parts = propertiesString.split("=", 2);
		// Input with no '=' at all yields a single part and is rejected.
		if (parts.length != 2) {
			throw new IllegalArgumentException("Expected = sign in property.");
		}
		// Setting the same key again replaces the earlier value, so the last one given wins.
		overrideProperties.put(parts[0], parts[1]);
	}

	/** {@inheritDoc} */
	@Override
	protected void doRun() {
		JavaScriptManager javaScriptManager = BundleContext.getInstance().getJavaScriptManager();

		ILogger logger = new SimpleLogger();
		try {
			// Overrides must be applied before running, since the compiler reads its configuration
			// at that point.
			javaScriptManager.configureFromProperties(overrideProperties);
			javaScriptManager.runCompiler(logger);
			logger.info("Compilation successful.");
			// Exit code 0 signals success; the process ends here rather than returning to the
			// runner.
			System.exit(0);
		} catch (InterruptedException | ExecutionException | SolmeRioException e) {
			// A CompilationException cause means the build reported errors in the scripts, so the
			// stack trace is left out; any other cause is logged with its trace.
			if (!(e.getCause() instanceof CompilationException)) {
				logger.error("JavaScript compilation failed badly.", e);
			} else {
				logger.error("Compilation produced errors.");
			}
			// Any failure ends the process with exit code 1.
			System.exit(1);
		}
	}
}
