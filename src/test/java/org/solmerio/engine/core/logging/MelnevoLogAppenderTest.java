package org.solmerio.engine.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.junit.jupiter.api.Test;

/** Log events logged through log4j and collected by the Melnevo appenders. */
class MelnevoLogAppenderTest {

	/** Events of this thread and of tasks run by a wrapped executor are collected; levels can be selected. */
	@Test
	void collectsEventsOfThreadAndWrappedTasks() throws Exception {
		// init clears the collected events, as the later call shows, so the test starts empty.
		MelnevoLogAppender.init();
		Logger logger = LogManager.getLogger("test.appender");
		logger.info("info message");
		logger.warn("warn message");
		// Tasks of the wrapped executor log into the same collection as this thread.
		ExecutorService executor = MelnevoLogAppender.wrap(Executors.newSingleThreadExecutor());
		try {
			// get waits for the task so its event is collected before the assertions run.
			executor.submit(() -> logger.error("error in worker")).get();
		} finally {
			executor.shutdown();
		}

		// Errors and warnings keep logging order; the info message is only in the full event list.
		assertEquals(List.of("warn message", "error in worker"), messages(MelnevoLogAppender.getErrorsAndWarnings()));
		assertTrue(messages(MelnevoLogAppender.getLogEvents()).contains("info message"));
		assertEquals(1, MelnevoLogAppender.getEventCount(Level.ERROR));

		MelnevoLogAppender.init();
		assertEquals(List.of(), MelnevoLogAppender.getLogEvents());
	}

	/** A logger configured with a level sends its events at that level or above to the custom appender. */
	@Test
	void customLoggerConfigurationCollectsEvents() {
		// Only loggers in the map reach the custom appender, at WARN or above.
		MelnevoCustomLogAppender.updateLog4j(Map.of("test.custom", ELogLevel.WARN));
		try {
			// Discards events left from earlier logging.
			MelnevoCustomLogAppender.getAndClearEvents();
			Logger logger = LogManager.getLogger("test.custom");
			logger.info("too low");
			logger.warn("custom warning");
			LogManager.getLogger("test.other").error("other logger");

			assertEquals(List.of("custom warning"), messages(MelnevoCustomLogAppender.getAndClearEvents()));
			// getAndClearEvents empties the collection.
			assertEquals(List.of(), MelnevoCustomLogAppender.getAndClearEvents());
		} finally {
			// An empty map is set again so later tests see no custom logger configuration.
			MelnevoCustomLogAppender.updateLog4j(Map.of());
		}
	}

	/** Returns the formatted messages of the events. */
	private static List<String> messages(List<LogEvent> events) {
		return events.stream().map(event -> event.getMessage().getFormattedMessage()).toList();
	}
}
