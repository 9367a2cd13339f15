package org.solmerio.engine.core.logging;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.selector.ContextSelector;
import org.apache.logging.log4j.spi.LoggerContextFactory;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.concurrent.TaskWrappingExecutorService;

/** In-memory log appender */
@Plugin(name = "MelnevoLog", category = "Core", elementType = "appender", printObject = true)
public class MelnevoLogAppender extends AbstractAppender {
	
	private static final String MELNEVO_LOG_APPENDER_NAME = "MelnevoLogAppender";

	/**
	 * The collector of the log events. An inheritable thread local is used so that threads started from a thread
	 * share its collector.
	 */
	private static final InheritableThreadLocal<LogEventCollector> LOG_EVENT_HANDLER = new InheritableThreadLocal<LogEventCollector>() {
		@Override
		protected LogEventCollector initialValue() {
			// Each thread that has no inherited collector gets its own empty one, so get() never
			// returns null.
			return new LogEventCollector();
		}
	};

	/**
	 * Private constructor. Use {@link #createAppender} instead.
	 */
	private MelnevoLogAppender(String name, Filter filter, Layout<?> layout, boolean ignoreExceptions) {
		// No extra properties are attached to this appender.
		super(name, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);
	}

	/** Factory method. */
	@PluginFactory
	public static MelnevoLogAppender createAppender(@PluginAttribute("name") String name,
													  @PluginElement("Filters") Filter filter,
													  @PluginElement("Layout") Layout<?> layout,
													  @PluginAttribute("ignoreExceptions") boolean ignoreExceptions) {
		Objects.requireNonNull(name, "name");
		// A missing layout falls back to the default pattern layout, so ensureAttached can pass
		// null.
		layout = Objects.requireNonNullElseGet(layout, PatternLayout::createDefaultLayout);
		return new MelnevoLogAppender(name, filter, layout, ignoreExceptions);
	}

	/** Actually append, being called repeatedly by the log4j framework. */
	@Override
	public void append(LogEvent event) {
		// Events go to the collector of the calling thread, not to one shared across the appender,
		// so each thread only sees its own events and those of threads that share its collector.
		LOG_EVENT_HANDLER.get().addEvent(event);
	}

	/** Returns all log events that were recorded since this initialization. */
	public static UnmodifiableList<LogEvent> getLogEvents() {
		return LOG_EVENT_HANDLER.get().getLogEvents();
	}

	/** Same as {@link #getLogEvents} but only for given level(s). */
	public static UnmodifiableList<LogEvent> getLogEvents(ELogLevel... levels) {
		// Duplicate levels collapse in the set; an empty argument list yields an empty set of
		// levels.
		Set<Level> logLevels = Arrays.stream(levels).map(ELogLevel::getLog4JLevel).collect(Collectors.toSet());
		return LOG_EVENT_HANDLER.get().getLogEvents(logLevels);
	}

	/** Returns all log events of level WARN, ERROR or FATAL. */
	public static UnmodifiableList<LogEvent> getErrorsAndWarnings() {
		return getLogEvents(ELogLevel.WARN, ELogLevel.ERROR, ELogLevel.FATAL);
	}

	/** Returns all log events of level ERROR or FATAL. */
	public static UnmodifiableList<LogEvent> getErrors() {
		return getLogEvents(ELogLevel.ERROR, ELogLevel.FATAL);
	}

	/** Same as {@link #getLogEvents()} but returns {@link LoggingEventTransport} objects. */
	public static UnmodifiableList<LoggingEventTransport> getLogEventTransports() {
		return CollectionUtils.asUnmodifiable(LoggingEventTransport.convertFromLog4j(LOG_EVENT_HANDLER.get().getLogEvents()));
	}

	/** Clears all old log events in {@link #LOG_EVENT_HANDLER}. */
	private static void clearOldLogEvents() {
		// A fresh collector replaces the old one only for this thread; threads that already
		// inherited or captured the old collector keep recording into it.
		LOG_EVENT_HANDLER.set(new LogEventCollector());
	}

	/** Delegates to underlying collector. */
	public static int getEventCount(Level level) {
		return LOG_EVENT_HANDLER.get().getEventCount(level);
	}

	/**
	 * Ensure attachment to all loggers.
	 */
	private static void ensureAttached() {
		// Logger initialisation must run first so the contexts read below already hold their
		// configuration.
		LoggingUtils.initLogger();

		// Get all root loggers for which this appender is not attached.
		Set<Logger> rootLoggersWithoutMelnevoLogAppender = getAllLoggerContexts().stream()
				.map(org.apache.logging.log4j.core.LoggerContext::getRootLogger)
				.filter(rootLogger -> !rootLogger.getAppenders().containsKey(MELNEVO_LOG_APPENDER_NAME))
				.collect(Collectors.toSet());

		// Nothing to do when every root logger already carries the appender, so repeated init
		// calls add no duplicates.
		if (rootLoggersWithoutMelnevoLogAppender.isEmpty()) {
			return;
		}

		// Create an appender without filter and with the default layout and add it to all loggers which did not have
		// it yet.
		MelnevoLogAppender melnevoLogAppender = MelnevoLogAppender
				.createAppender(MELNEVO_LOG_APPENDER_NAME, null, null, false);
		// The appender is started before being attached, so it is ready for the first event it
		// receives.
		melnevoLogAppender.start();
		for (Logger rootLogger : rootLoggersWithoutMelnevoLogAppender) {
			rootLogger.addAppender(melnevoLogAppender);
		}
	}

	/** Returns all the loggers contexts configured for all the used context mechanisms. */
	private static Collection<org.apache.logging.log4j.core.LoggerContext> getAllLoggerContexts() {
		Set<org.apache.logging.log4j.core.LoggerContext> loggerContexts = new HashSet<>();

		// Adding default context.
		loggerContexts.add((org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false));
		// Both the class-loader-specific and the current context are added; the set removes them
		// when they are the same instance.
		loggerContexts.add((org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(true));

		// Adding all other contexts known to the context selector.
		LoggerContextFactory factory = LogManager.getFactory();
		// This cast holds only when the log4j core context factory is in use.
		ContextSelector selector = ((Log4jContextFactory) factory).getSelector();
		loggerContexts.addAll(selector.getLoggerContexts());

		return loggerContexts;
	}

	/**
	 * Initialize logging: attaches the appender to all root loggers and clears the recorded log events.
	 */
	public static void init() {
		// Attaching comes before clearing, so the fresh collector is in place after setup.
		ensureAttached();
		clearOldLogEvents();
	}

	/**
	 * Decorates a given {@link ExecutorService} so that all log events are properly associated with the parent thread.
	 */
	public static ExecutorService wrap(ExecutorService executorService) {
		return new TaskWrappingExecutorService(executorService, new TaskWrappingExecutorService.Wrapper() {

			@Override
			public <T> @NonNull Callable<T> wrap(@NonNull Callable<T> callable) {
				return new LogEventPropagatingCallable<>(callable);
			}

			@Override
			public <T> @NonNull Callable<T> unwrap(@NonNull Callable<T> callable) {
				// Unwrapping assumes the task was wrapped by this wrapper; any other callable
				// fails the cast.
				return ((LogEventPropagatingCallable<T>) callable).delegate;
			}

			@Override
			public @NonNull Runnable wrap(@NonNull Runnable runnable) {
				return new LogEventPropagatingRunnable(runnable);
			}

			@Override
			public @NonNull Runnable unwrap(@NonNull Runnable runnable) {
				return ((LogEventPropagatingRunnable) runnable).delegate;
			}
		});
	}

	private static class LogEventPropagatingRunnable implements Runnable {

		private final Runnable delegate;
		private final LogEventCollector callingThreadLogEventHandler;

		public LogEventPropagatingRunnable(Runnable delegate) {
			this.delegate = delegate;
			// The collector is captured when the task is submitted, on the submitting thread, not
			// when it runs.
			this.callingThreadLogEventHandler = LOG_EVENT_HANDLER.get();
		}

		@Override
		public void run() {
			LogEventCollector inheritedLogEventHandler = LOG_EVENT_HANDLER.get();
			try {
				// Pool threads outlive the task, so the collector is swapped in only for the run
				// and the previous one is restored in finally, even if the task throws.
				LOG_EVENT_HANDLER.set(callingThreadLogEventHandler);
				delegate.run();
			} finally {
				LOG_EVENT_HANDLER.set(inheritedLogEventHandler);
			}
		}

	}

	private static class LogEventPropagatingCallable<T> implements Callable<T> {

		private final Callable<T> delegate;
		private final LogEventCollector callingThreadLogEventHandler;

		public LogEventPropagatingCallable(Callable<T> delegate) {
			this.delegate = delegate;
			this.callingThreadLogEventHandler = LOG_EVENT_HANDLER.get();
		}

		@Override
		public T call() throws Exception {
			LogEventCollector inheritedLogEventHandler = LOG_EVENT_HANDLER.get();
			try {
				// As in the runnable variant, the submitter's collector applies only while the
				// delegate runs.
				LOG_EVENT_HANDLER.set(callingThreadLogEventHandler);
				return delegate.call();
			} finally {
				LOG_EVENT_HANDLER.set(inheritedLogEventHandler);
			}
		}

	}

}
