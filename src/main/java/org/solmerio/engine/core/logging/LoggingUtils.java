package org.solmerio.engine.core.logging;

import com.melnevo.commons.MelnevoInstallationUtils;

import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helper class to hold utils or constants for logging.
 */
public final class LoggingUtils {

    /**
     * This {@link Marker} indicates a log message that keeps track of a user interaction (e.g. calling REST endpoints).
     */
    public static final Marker INTERACTION = MarkerManager.getMarker("Interaction");

    /**
     * This {@link Marker} indicates a log message logging the status of a down connector.
     */
    public static final Marker DOWN_CONNECTOR_STATUS = MarkerManager.getMarker("down-connector-status");

    /** Logger on which additional debug messages can be added which will slow down the process */
    public static final Logger FLICKER_DEBUG_LOGGER = LogManager.getLogger("flicker-debug");

    /** Logger for operations information such as cluster downtimes */
    public static final Logger OPERATIONS_LOGGER = LogManager.getLogger("operations-log");

    /** Name of an outdated Log4j 1 configuration file. */
    private static final String LOG4J_1_CONFIG_FILE = "logging.properties";

    /** Whether {@link #initLogger} has already been run. */
    private static boolean loggerInitialized = false;

    /**
     * Configures Log4j.
     * <p>
     * If Log4j cannot be configured, we exit (exit code -1) to make the problem visible to the developer.
     */
    public static synchronized void initLogger() {
        if (loggerInitialized) {
            return;
        }

        // The flag is set before the checks, so a failure is never retried on a later call.
        loggerInitialized = true;

        if (MelnevoInstallationUtils.locateConfigFile(LOG4J_1_CONFIG_FILE).isPresent()) {
            // Instead of adding a safety net that will convert the old format to the new one, we exit
            // (exit code -1) the process, to make it very clear that the configuration needs to be updated to
            // the Log4j 2 format!
            System.err.println("It looks like there's an outdated Log4J 1 configuration file in your config directory."
                    + " Please make sure to update the configuration file to a Log4J 2 compatible format"
                    + " (see https://logging.apache.org/log4j/2.x/manual/configuration.html).");
            // Startup is stopped on purpose whenever an old-format file exists, even when a valid
            // new configuration is also present.
            System.exit(-1);
        }

        // The appender is initialized before the configuration is checked, so the check sees the
        // configuration that is actually active.
        MelnevoLogAppender.init();
        failOnInvalidConfiguration();
    }

    private static void failOnInvalidConfiguration() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        // DefaultConfiguration is log4j's fallback used when no configuration was found; Melnevo
        // treats this as fatal.
        if (configuration instanceof DefaultConfiguration) {
            System.err.println("No valid logger configuration found! Melnevo needs a valid Log4j 2 configuration file"
                    + " to work (see https://logging.apache.org/log4j/2.x/manual/configuration.html).");
            System.exit(-1);
        } else if (configuration instanceof BuiltConfiguration) {
            // A programmatically built configuration is accepted, with a warning, as console-only
            // logging.
            LogManager.getLogger().warn("No logging configuration found. Logging to console!");
        } else {
            // A missing location means the configuration did not come from a file with a known
            // path.
            if (configuration.getConfigurationSource().getLocation() == null) {
                // we could not set the file if the config was loaded from an environment variable
                LogManager.getLogger().info("Logger configured from environment variable TS_LOGGING_CONF");
            } else {
                LogManager.getLogger().info("Logger configured from: " + configuration.getConfigurationSource().getLocation());
            }
        }
    }

    /** Whether the {@link LogEvent} is describing an interaction in the application. */
    public static boolean isInteractionLog(LogEvent logEvent) {
        Marker marker = logEvent.getMarker();
        return marker != null && marker.isInstanceOf(LoggingUtils.INTERACTION);
    }

    /** Whether the {@link LogEvent} is a parse log entry. */
    public static boolean isParseLog(LogEvent logEvent) {
        Marker marker = logEvent.getMarker();
        return marker != null && marker.isInstanceOf(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER);
    }

    /** Constructor. */
    private LoggingUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }

}
