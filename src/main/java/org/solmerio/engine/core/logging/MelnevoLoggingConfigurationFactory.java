package org.solmerio.engine.core.logging;

import com.melnevo.commons.MelnevoInstallationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.json.JsonConfigurationFactory;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.yaml.YamlConfiguration;
import org.apache.logging.log4j.core.config.yaml.YamlConfigurationFactory;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A configuration factory that allows for configuring the logging mechanism via one of the following methods:
 * <ol>
 * <li>By defining an environment variable named <b>TS_LOGGING_CONF</b> which should hold a valid YAML definition of the
 * logging configuration.</li>
 * <li>By defining a YAML file named <b>log4j2.yaml</b> in the home of the MelneVo analysis server.</li>
 * </ol>
 * When neither one of the above methods is used, a default configuration that console-logs at the INFO level is
 * created.
 */
@Plugin(name = "MelnevoLoggingConfigurationFactory", category = ConfigurationFactory.CATEGORY)
@Order(10)
public class MelnevoLoggingConfigurationFactory extends ConfigurationFactory {

	/** The configuration file name which may override the default template. */
	private static final String LOG4J_2_CONFIG_FILE = "log4j2.yaml";

	/** Name of the environment variable that may hold a YAML logging configuration. */
	public static final String TS_LOGGING_ENV_VARIABLE_NAME = "TS_LOGGING_CONF";

	@Override
	public String[] getSupportedTypes() {
		// The wildcard makes this factory accept any configuration source.
		return new String[] { "*" };
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext,
			ConfigurationSource source) {
		// The given source is ignored; configuration always comes from the environment variable,
		// the config file or the default.
		return createConfiguration(loggerContext);
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, String name,
			URI configLocation, ClassLoader loader) {
		return createConfiguration(loggerContext);
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, String name,
			URI configLocation) {
		return createConfiguration(loggerContext);
	}

	/**
	 * Creates the Melnevo logging configuration for the current logger context.
	 */
	static AbstractConfiguration getConfiguration() {
		// Uses the context of the calling class loader, not the current one.
		return createConfiguration(LoggerContext.getContext(false));
	}

	/**
	 * @return {@code true} if the current logging configuration from {@link ConfigurationFactory} allows for custom
	 *         user's logs to be used in a separate redirect file and {@code false} otherwise.
	 */
	public static boolean configurationSupportsCustomLogs() {
		Configuration configuration = LoggerContext.getContext(false).getConfiguration();
		return configurationSupportsCustomLogs(configuration);
	}

	/**
	 * Bare-bones version of {@link #configurationSupportsCustomLogs()} that is easier to test.
	 *
	 * @return {@code true} if the current logging configuration from {@link ConfigurationFactory} allows for custom
	 * user's logs to be used in a separate redirect file and {@code false} otherwise.
	 */
	@VisibleForTesting
	static boolean configurationSupportsCustomLogs(Configuration configuration) {
		return isLevelConfiguredForEveryAppenderRef(configuration);
	}

	/**
	 * Verifies that the configuration has a log level configured for each appender ref
	 */
	private static boolean isLevelConfiguredForEveryAppenderRef(Configuration configuration) {
		// Loggers without appender refs count as matching; an empty configuration also yields
		// true.
		return configuration.getLoggers().values().stream()
				.map(LoggerConfig::getAppenderRefs)
				.flatMap(Collection::stream)
				.allMatch(ref -> ref.getLevel() != null);
	}

	/**
	 * Returns the actual {@link AbstractConfiguration} that will be used to customize the logging of the Solmerio engine
	 */
	private static AbstractConfiguration createConfiguration(LoggerContext loggerContext) {
		String loggingEnvironment = System.getenv(TS_LOGGING_ENV_VARIABLE_NAME);
		// The environment variable takes precedence over a config file, even when it is empty.
		if (loggingEnvironment != null) {
			return configureWithLoggingEnvironment(loggerContext, loggingEnvironment);
		}

		Optional<File> loggingConfigFile = MelnevoInstallationUtils.locateConfigFile(LOG4J_2_CONFIG_FILE);
		if (loggingConfigFile.isPresent()) {
			return configureWithConfigFile(loggerContext, loggingConfigFile.get());
		}

		return configureDefaultConsoleLog();
	}

	/**
	 * Configures the server logging mechanism with respect to the logging environment variable configuration settings
	 */
	private static AbstractConfiguration configureWithLoggingEnvironment(
			LoggerContext loggerContext,
			String loggingEnvironment) {
		// A literal backslash followed by n is turned into a real line break, so the YAML can be
		// written on one line, e.g. "a:\n  b: 1" becomes two lines.
		String replacedLoggingEnvironment = loggingEnvironment.replaceAll("\\\\n", "\n");
		try (InputStream inputStream = StringUtils.toInputStream(replacedLoggingEnvironment)) {
			return new YamlConfiguration(loggerContext, new ConfigurationSource(inputStream));
		} catch (IOException e) {
			// A failure here ends the process; the null return is never reached.
			LOGGER.error("Unexpected IO error while working in memory: " + e.getMessage(), e);
			System.exit(-1);
			return null;
		}
	}

	/**
	 * Creates the configuration from the given file, choosing the configuration factory by the file extension.
	 */
	@VisibleForTesting
	static AbstractConfiguration configureWithConfigFile(
			LoggerContext loggerContext,
			File loggingConfigFile) {
		String filePath = loggingConfigFile.getAbsolutePath();
		File configFile = new File(filePath);
		// Lower-casing makes the extension check case-insensitive, e.g. "LOG4J2.YAML" is read as
		// YAML.
		String configFileName = configFile.getName().toLowerCase();
		ConfigurationFactory configurationFactory = getConfigurationFactory(configFileName);
		return (AbstractConfiguration) configurationFactory
				.getConfiguration(loggerContext, createConfigSource(configFile));
	}

	/**
	 * Returns the configuration factory type according to the file name.
	 */
	private static ConfigurationFactory getConfigurationFactory(String configFileName) {
		if (configFileName.endsWith(".yml") || configFileName.endsWith(".yaml")) {
			return new YamlConfigurationFactory();
		} else if (configFileName.endsWith(".json")) {
			return new JsonConfigurationFactory();
		} else {
			// Unknown extensions go to the globally selected factory.
			return ConfigurationFactory.getInstance();
		}
	}

	/**
	 * Creates a configuration that logs to the console at the INFO level.
	 */
	private static BuiltConfiguration configureDefaultConsoleLog() {
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.setConfigurationName("MelnevoConsole");
		// Only errors from log4j's own status logger are printed.
		builder.setStatusLevel(Level.ERROR);
		final String consoleAppenderRef = "stdout";
		AppenderComponentBuilder appenderBuilder = builder
				.newAppender(consoleAppenderRef, "CONSOLE")
				.addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);

		appenderBuilder.add(builder.newLayout("PatternLayout")
				.addAttribute("pattern",
						"* %-5level [%threadName] %date:%variablesNotEmpty{ %mdc{job,trigger,project,commit}:} %message%n"));
		builder.add(appenderBuilder);

		builder.add(
				builder.newRootLogger(Level.INFO).add(builder.newAppenderRef(consoleAppenderRef))
						.addAttribute("level", Level.INFO));

		// Left uninitialized: log4j initializes it when started, and a composite of it (see
		// MelnevoCustomLogAppender) can only merge configurations that were not initialized yet.
		return builder.build(false);
	}

	private static ConfigurationSource createConfigSource(File configFile) {
		try {
			// A file that is missing or unreadable ends the process here; the stream is handed to
			// the source and not closed in this method.
			return new ConfigurationSource(new FileInputStream(configFile), configFile);
		} catch (IOException e) {
			LOGGER.error("Error accessing logger configuration file: " + e.getMessage(), e);
			System.exit(-1);
			return null;
		}
	}

}
