package org.solmerio.engine.core.logging;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Node;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.composite.CompositeConfiguration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.solmerio.lib.commons.collections.UnmodifiableList;

@Plugin(name = MelnevoCustomLogAppender.NAME, category = Node.CATEGORY, elementType = Appender.ELEMENT_TYPE, printObject = true)
public class MelnevoCustomLogAppender extends AbstractAppender {

    static final String NAME = "MelnevoCustomLog";

    private static final String APPENDER_REF = "MELNEVO_INTERNAL_CUSTOM";

    /**
     * The write lock guards swapping the collector; the read lock lets many appends run at once
     * against the current collector.
     */
    private static final ReadWriteLock LOCK = new ReentrantReadWriteLock();

    /** Collector for events which are added until the next call to {@link #getAndClearEvents()}. */
    private static LogEventCollector logEventCollector = new LogEventCollector();

    /**
     * Constructor
     */
    private MelnevoCustomLogAppender(String name, Filter filter, Layout<?> layout, final boolean ignoreExceptions) {

        super(name, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);
    }

    @PluginFactory
    @SuppressWarnings("deprecation")
    public static MelnevoCustomLogAppender createAppender(@PluginAttribute("name") String name,
                                                            @PluginElement("Filters") Filter filter,
                                                            @PluginElement("Layout") Layout<?> layout,
                                                            @PluginAttribute("ignoreExceptions") boolean ignoreExceptions) {
        Objects.requireNonNull(name, "name");
        return new MelnevoCustomLogAppender(name, filter, layout, ignoreExceptions);
    }

    /** Returns current collected events and clears the current collection. */
    public static UnmodifiableList<LogEvent> getAndClearEvents() {
        LogEventCollector tmp;
        LOCK.writeLock().lock();
        try {
            tmp = logEventCollector;
            // A fresh collector is installed under the write lock, so no append can write into the
            // old one once it is being read.
            logEventCollector = new LogEventCollector();
        } finally {
            LOCK.writeLock().unlock();
        }
        // The old collector is read after the lock is released; appends that started before the
        // swap have already finished, because they held the read lock.
        return tmp.getLogEvents();
    }

    @Override
    public void append(LogEvent event) {
        // resolves the thread name while still on the logging thread
        event.getThreadName();

        LOCK.readLock().lock();
        try {

            // filtering is done on log4j
            logEventCollector.addEvent(event);

        } finally {
            LOCK.readLock().unlock();
        }

    }

    /**
     * Activates the new log configurations. Extends the default log4j2 configuration by {@code
     * loggerConfiguration}.
     */
    public static void updateLog4j(Map<String, ELogLevel> loggerConfiguration) {
        // Reconfiguring replaces the whole active configuration, so it is always rebuilt from the
        // default configuration plus the given entries.
        Configurator.reconfigure(buildConfiguration(loggerConfiguration));
    }

    /**
     * Build a new {@link Configuration}.
     * @param loggerConfiguration Configuration of possibly new log4j2 loggers
     * @return existing configuration extended by {@code loggerConfiguration}
     */
    private static Configuration buildConfiguration(Map<String, ELogLevel> loggerConfiguration) {
        // Rebuild the Melnevo configuration with the current logging configuration
        AbstractConfiguration defaultConfiguration = MelnevoLoggingConfigurationFactory.getConfiguration();
        // An empty map drops any custom loggers that were set earlier.
        if (loggerConfiguration.isEmpty()) {
            // return default config if no new loggers to configure have been defined
            return defaultConfiguration;
        }

        AbstractConfiguration config = buildCustomConfiguration(loggerConfiguration);

        // Compose the list of configurations.
        List<AbstractConfiguration> configuration = List.of(defaultConfiguration, config);
        return buildComposite(configuration);
    }

    private static Configuration buildComposite(List<AbstractConfiguration> configurations) {
        CompositeConfiguration result = new CompositeConfiguration(configurations);
        for (AbstractConfiguration configuration : configurations) {
            // CompositeConfiguration does not merge properties itself, so they are copied from
            // every part, with later parts overriding earlier ones.
            result.getProperties().putAll(configuration.getProperties());
        }
        return result;
    }

    /** Builds a configuration for the given logger levels. */
    private static AbstractConfiguration buildCustomConfiguration(Map<String, ELogLevel> loggerConfiguration) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

        // Define our custom appender
        builder.add(builder.newAppender(APPENDER_REF, MelnevoCustomLogAppender.NAME));

        // Add all logger settings
        for (Map.Entry<String, ELogLevel> configEntry : loggerConfiguration.entrySet()) {
            String logger = configEntry.getKey();
            ELogLevel level = configEntry.getValue();
            // The level is set on both the logger and the appender reference, so only events at
            // that level or above reach the custom appender.
            builder
                    .add(builder.newLogger(logger, level.getLog4JLevel())
                            .add(builder.newAppenderRef(APPENDER_REF).addAttribute("level", level.getLog4JLevel())));
        }

        // build(false) returns the configuration without initializing it; the composite
        // configuration initializes it when it is used.
        return (AbstractConfiguration) builder.build(false);
    }
}
