package org.solmerio.engine.core.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.solmerio.engine.core.driver.DriverUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Appender collecting thread local log events.
 */
@Plugin(name = "MelnevoLog", category = "Core", elementType = "appender", printObject = true)
public class MelnevoLogAppender extends AbstractAppender {

	/** Name of the {@link MelnevoLogAppender} */
	private static final String MELNEVO_LOG_APPENDER_NAME = "MelnevoLogAppender";

	/** Thread local list of log events */
	private static final ThreadLocal<List<SolmeRioLoggingEvent>> logEvents = ThreadLocal
			.<List<SolmeRioLoggingEvent>> withInitial(
					ArrayList<SolmeRioLoggingEvent>::new);

	/** Thread local counter for log events */
	private static final ThreadLocal<CounterSet<Level>> eventCount = ThreadLocal
			.<CounterSet<Level>> withInitial(CounterSet<Level>::new);

	/** Singleton instance */
	private static MelnevoLogAppender instance;

	/** Constructor. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private MelnevoLogAppender(String name, Filter filter, Layout<?> layout,
			boolean ignoreExceptions) {
		super(name, filter, (Layout) layout, ignoreExceptions, Property.EMPTY_ARRAY);
	}

	/** Creates {@link MelnevoLogAppender} instance */
	@PluginFactory
	public static MelnevoLogAppender createAppender(
			@PluginAttribute("name") String name,
			@PluginElement("Filters") Filter filter,
			@PluginElement("Layout") Layout<?> layout,
			@PluginAttribute("ignoreExceptions") boolean ignoreExceptions) {
		// A null return lets the configuration reject the appender after the error is logged.
		// ensureAttached() always passes a name.
		if (name == null) {
			LOGGER.error(
					"No name provided for " + MelnevoLogAppender.class.getSimpleName());
			return null;
		}

		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}
		return new MelnevoLogAppender(name, filter, layout, ignoreExceptions);
	}

	@Override
	public void append(LogEvent event) {
		SolmeRioLoggingEvent solmeRioLoggingEvent = new SolmeRioLoggingEvent(event);
		// Events go to the list of the thread that logs them and accumulate until init() resets
		// that thread's state.
		logEvents.get().add(solmeRioLoggingEvent);
		eventCount.get().inc(event.getLevel());
	}

	/** Returns the list of thread local log events */
	public static UnmodifiableList<SolmeRioLoggingEvent> getLogEvents() {
		return CollectionUtils.asUnmodifiable(logEvents.get());
	}

	/** Returns the list of thread local errors and warnings events */
	public static List<SolmeRioLoggingEvent> getErrorsAndWarnings() {
		// Relies on the declaration order of ELogLevel, so WARN and every level after it count.
		return CollectionUtils.filter(logEvents.get(),
				logEvent -> logEvent.getLevel().compareTo(ELogLevel.WARN) >= 0);
	}

	/** Returns the list of thread local log event transport objects. */
	public static List<LoggingEventTransport> getLogEventTransports() {
		List<LoggingEventTransport> messages = new ArrayList<>();

		List<SolmeRioLoggingEvent> logEvents = MelnevoLogAppender.logEvents.get();
		if (logEvents == null) {
			return CollectionUtils.<LoggingEventTransport> emptyList();
		} else {
			logEvents.forEach(logEvent -> {
				Throwable throwable = logEvent.getThrowable();
				Object message = logEvent.getMessage();
				if (throwable != null) {
					// The trace is joined here because this constructor gets no throwable. The
					// processor name is fixed to "n/a".
					message = message + "\n" + StringUtils.obtainStackTrace(throwable);
				}
				messages.add(new LoggingEventTransport("n/a", message, logEvent.getLevel(),
						logEvent.getTime()));
			});
		}
		return messages;
	}

	/** Clears the thread local log events. */
	private static void clearOldLogEvents() {
		// A fresh list is set instead of clearing the old one, so the old list object is left
		// unchanged.
		logEvents.set(new ArrayList<SolmeRioLoggingEvent>());
		eventCount.set(new CounterSet<Level>());
	}

	/** Returns the thread local counter for the given log level */
	public static int getEventCount(Level level) {
		return eventCount.get().getValue(level);
	}

	/**
	 * Ensures that the root loggers of all known logger contexts have a
	 * {@link MelnevoLogAppender} attached.
	 * 
	 * @see #init()
	 */
	public static void ensureAttached() {
		DriverUtils.initLogger();
		Set<Logger> rootLoggersWithoutMelnevoLogAppender = DriverUtils.getAllLoggerContexts()
				.stream().map(LoggerContext::getRootLogger)
				.filter(rootLoggers -> !rootLoggers.getAppenders()
						.containsKey(MELNEVO_LOG_APPENDER_NAME))
				.collect(Collectors.toSet());

		// Returning early avoids creating and starting an appender that nothing would use.
		if (rootLoggersWithoutMelnevoLogAppender.isEmpty()) {
			return;
		}
		// One shared appender serves every root logger that lacks it. Detection goes by name only,
		// so an appender registered under another name is not recognised.
		MelnevoLogAppender melnevoLogAppender = createAppender(
				MELNEVO_LOG_APPENDER_NAME, null, null, false);
		// Started before being added so it can accept events as soon as it is attached.
		melnevoLogAppender.start();
		for (Logger rootLogger : rootLoggersWithoutMelnevoLogAppender) {
			rootLogger.addAppender(melnevoLogAppender);
		}
	}

	/**
	 * Initializes logging stuff with its appenders if not done already and sets
	 * the list of thread local errors and warnings events back to an empty list.
	 */
	public static void init() {
		// Attaching comes first. Clearing afterwards resets only the calling thread's events and
		// counters; other threads keep theirs.
		ensureAttached();
		clearOldLogEvents();
	}

	/**
	 * Returns the appender. On first call, it will attempt to attach to all
	 * existing loggers, since this might not have been done yet.
	 */
	public static synchronized MelnevoLogAppender getInstance() {
		// Cached after the first lookup; the method is synchronized so concurrent first calls do
		// not race on this field.
		if (instance != null) {
			return instance;
		}
		ensureAttached();

		// Look up the appender attached to the root logger
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Logger rootLogger = context.getRootLogger();
		Map<String, Appender> appendersByName = rootLogger.getAppenders();
		// The cast fails if an appender of another type is registered under this name.
		instance = (MelnevoLogAppender) appendersByName
				.get(MELNEVO_LOG_APPENDER_NAME);
		CCSMAssert.isNotNull(instance);
		return instance;

	}
}
