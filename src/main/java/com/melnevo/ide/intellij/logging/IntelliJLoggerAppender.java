/*
 * Forwards Log4j events to IntelliJ's own logger, but only for events that match one of the
 * configured rules. On each event, the logger name, marker and level are resolved to a rule key
 * through a cache. An empty key drops the event. A key ending in the trace suffix is logged at
 * trace level under the stripped name; any other key is logged at debug level. IntelliJ loggers
 * are cached per category name, and the layout formats the event only when the target level is
 * enabled.
 */
package com.melnevo.ide.intellij.logging;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.melnevo.ide.commons.logging.AppenderBuilderBase;
import com.melnevo.ide.commons.logging.Condition;
import com.melnevo.ide.commons.logging.Rule;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;

@Plugin(name = "IntelliJLogger", category = "Core", elementType = "appender", printObject = true)
public class IntelliJLoggerAppender extends AbstractAppender {

	/**
	 * A rule key such as "foo:trace" sends its events to the IntelliJ logger "foo" at trace level;
	 * a plain "foo" goes to the same logger at debug level.
	 */
	private static final String TRACE_SUFFIX = ":trace";

	/**
	 * Kept as given by the builder and only read by Condition.findMatching when a condition misses
	 * the category cache.
	 */
	private final Rule[] rules;

	/**
	 * Caches the matching rule key per logger name, marker and level, so rules are searched once
	 * per distinct condition; an empty key means no rule matched.
	 */
	private final LoadingCache<Condition, String> resolvedCategories = CacheBuilder.newBuilder()
			.build(new CacheLoader<Condition, String>() {
				@Override
				public String load(@Nonnull Condition condition) {
					Optional<Rule> matchingRule = condition.findMatching(rules);
					return matchingRule.map(Rule::getKey).orElse("");
				}
			});
	/**
	 * Holds one IntelliJ Logger per category name, created by Logger.getInstance the first time
	 * that category is seen.
	 */
	private final LoadingCache<String, Logger> resolvedLoggers = CacheBuilder.newBuilder()
			.build(CacheLoader.from(Logger::getInstance));

	protected IntelliJLoggerAppender(String name, Filter filter, Layout<? extends Serializable> layout,
			boolean ignoreExceptions, Rule... rules) {
		super(name, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);
		this.rules = rules;
	}

	@Override
	public void append(LogEvent event) {
		// The cache key includes the marker and level, so one logger name can resolve to different
		// rules, or to none, depending on the event.
		Condition condition = new Condition(event.getLoggerName(), event.getMarker(), event.getLevel());
		String category = resolvedCategories.getUnchecked(condition);

		// No rule matched this condition, so the event is discarded without being formatted.
		if (category.isEmpty()) {
			return;
		}

		boolean isTrace = category.endsWith(TRACE_SUFFIX);
		if (isTrace) {
			category = StringUtil.trimEnd(category, TRACE_SUFFIX);
		}

		// The suffix is already stripped here, so "x:trace" and "x" share one cached logger.
		Logger logger = resolvedLoggers.getUnchecked(category);
		if (isTrace) {
			if (logger.isTraceEnabled()) {
				// The event is formatted only after the level check, so suppressed output costs no
				// layout work; the bytes are decoded with the platform default charset.
				String message = new String(getLayout().toByteArray(event));
				logger.trace(message);
			}
		} else if (logger.isDebugEnabled()) {
			String message = new String(getLayout().toByteArray(event));
			logger.debug(message);
		}
	}

	@PluginBuilderFactory
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder extends AppenderBuilderBase<IntelliJLoggerAppender> {

		@Override
		public IntelliJLoggerAppender build() {
			// Any rules collected by the base builder become the matching rules, in the same
			// order.
			return new IntelliJLoggerAppender(getName(), getFilter(), getLayout(), isIgnoreExceptions(), getRules());
		}
	}

}
