/*
 * Implements a log4j plugin named "Rule" that log4j configuration creates through the builder from
 * newBuilder, using the attributes key, logger, marker and level. Each rule is a filter that
 * matches tests against a Condition; every field left null acts as a wildcard, and a set field
 * must pass its own check. Conditions pick the first matching rule through Condition.findMatching,
 * so rule order decides which rule wins.
 */
package com.melnevo.ide.commons.logging;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;
import org.apache.logging.log4j.core.util.Builder;
import org.apache.logging.log4j.core.util.NameUtil;

/**
 * <p>Rules are used to define markers and log {@link Level} to match a {@link Condition}. A rule matches when
 * the desired {@link Level} of the rule is larger that the level of the {@link Condition}.</p>
 * <p>Additionally, rules can be configured to target any kind of {@link Marker}. This {@link Marker} is matched by
 * using {@link  Marker#isInstanceOf(String)}.</p>
 */
@Plugin(name = "Rule", category = "Core", printObject = true)
public final class Rule {

	private final String key;
	private final String logger;
	private final String marker;
	private final Level level;

	/**
	 * Only key is required; logger, marker and level may be null, and a null one is skipped by
	 * matches.
	 */
	private Rule(String key, String logger, String marker, Level level) {
		Preconditions.checkNotNull(key);

		this.key = key;
		this.logger = logger;
		this.marker = marker;
		this.level = level;
	}

	public String getKey() {
		return key;
	}

	public String getLogger() {
		return logger;
	}

	public String getMarker() {
		return marker;
	}

	public Level getLevel() {
		return level;
	}

	/**
	 * Level check: with rule level WARN, a condition at ERROR passes because WARN is less specific
	 * than ERROR, while DEBUG fails. The condition must be at least as severe as the rule. The
	 * marker check uses isInstanceOf, which also accepts child markers of the named one.
	 */
	public boolean matches(Condition condition) {
		if (level != null && !level.isLessSpecificThan(condition.getLevel())) {
			return false;
		}

		if (marker != null &&
				(condition.getMarker() == null || !condition.getMarker().isInstanceOf(marker))) {
			return false;
		}

		// Walks up the condition's logger name one dotted segment at a time until it equals the
		// rule's logger, so rule "a.b" matches "a.b" and "a.b.C". A null condition logger, or
		// running out of parents, fails.
		if (logger != null) {
			String currentLogger = condition.getLogger();
			while (currentLogger != null && !currentLogger.equals(logger)) {
				currentLogger = NameUtil.getSubName(currentLogger);
			}

			if (currentLogger == null) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		Rule that = (Rule) other;
		return Objects.equals(key, that.key) &&
				Objects.equals(logger, that.logger) &&
				Objects.equals(marker, that.marker) &&
				Objects.equals(level, that.level);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, logger, marker, level);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("key", key)
				.add("level", level)
				.add("logger", logger)
				.add("marker", marker)
				.toString();
	}

	/**
	 * log4j fills the builder from the configuration attributes, then calls build. Code that
	 * builds without setKey fails the null check in the constructor.
	 */
	@PluginBuilderFactory
	public static RuleBuilder newBuilder() {
		return new RuleBuilder();
	}

	/**
	 * Builder for the rule plugin.
	 */
	public static class RuleBuilder implements Builder<Rule> {

		@PluginBuilderAttribute("key")
		@Required(message = "No key provided")
		private String key;

		@PluginBuilderAttribute("logger")
		private String logger;

		@PluginBuilderAttribute("marker")
		private String marker;

		@PluginBuilderAttribute("level")
		private Level level;

		public RuleBuilder setKey(final String key) {
			this.key = key;
			return this;
		}

		public RuleBuilder setLogger(String logger) {
			this.logger = logger;
			return this;
		}

		public RuleBuilder setMarker(String marker) {
			this.marker = marker;
			return this;
		}

		public RuleBuilder setLevel(Level level) {
			this.level = level;
			return this;
		}

		@Override
		public Rule build() {
			return new Rule(key, logger, marker, level);
		}
	}
}
