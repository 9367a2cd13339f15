/*
 * Runs the bundle's JavaScript compilation from the command line: each -p option adds an override,
 * then doRun applies them to the shared JavaScriptManager, compiles, and exits with status 0 on
 * success or 1 on failure.
 */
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
import org.solmerio.lib.commons.options.Option;

public class JavaScriptStandaloneCompiler extends SolmeRioRunnableBase {

	private final Properties overrideProperties = new Properties();

	/** Allows to override properties */
	@Option(shortName = 'p', longName = "properties", description = "Allows to set properties that override those in the compile.properties file. The format is key=value")
	public void setProperties(String keyEqValue) {
		// Limit 2 splits at the first '=' only, so "a=b=c" stores key "a" with value "b=c".
		String[] parts = keyEqValue.split("=", 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException("Expected = sign in property.");
		}
		overrideProperties.put(parts[0], parts[1]);
	}

	@Override
	protected void doRun() {
		JavaScriptManager jsManager = BundleContext.getInstance().getJavaScriptManager();
		ILogger logger = new SimpleLogger();
		try {
			// Overrides are applied before the run so the compiler sees them.
			jsManager.configureFromProperties(overrideProperties);
			jsManager.runCompiler(logger);
			logger.info("Compilation successful.");
			System.exit(0);
		} catch (InterruptedException | ExecutionException | SolmeRioException e) {
			// A wrapped CompilationException gets a short message; other failures are logged with
			// their exception.
			if (e.getCause() instanceof CompilationException) {
				logger.error("Compilation produced errors.");
			} else {
				logger.error("JavaScript compilation failed badly.", e);
			}
			System.exit(1);
		}
	}
}
