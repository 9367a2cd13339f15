package com.melnevo.ide.commons.logging;

import java.io.Serializable;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.util.Builder;

/**
 * Base of the log4j plugin builders of the IDE appenders: takes the usual appender attributes (name, filter,
 * layout, ignoreExceptions) and the {@link Rule}s that route log events.
 *
 * @param <T> the type of appender built
 */
public abstract class AppenderBuilderBase<T extends Appender> implements Builder<T> {

	/** The name of the appender. */
	@PluginBuilderAttribute("name")
	@Required(message = "No appender name provided")
	@SuppressWarnings("log4j.public.setter")
	private String name;

	/** The filter of the appender, may be {@code null}. */
	@PluginElement("Filter")
	private Filter filter;

	/** The layout of the appender; defaults to the default pattern layout. */
	@PluginElement("Layout")
	private Layout<? extends Serializable> layout;

	/** Whether exceptions during appending are ignored. */
	@PluginBuilderAttribute("ignoreExceptions")
	@SuppressWarnings("log4j.public.setter")
	private boolean ignoreExceptions = true;

	/** The rules that route the log events. */
	@PluginElement("Rules")
	private Rule[] rules = new Rule[0];

	/** Returns the name of the appender. */
	public String getName() {
		return name;
	}

	/** Returns the filter of the appender, may be {@code null}. */
	public Filter getFilter() {
		return filter;
	}

	/** Returns the layout of the appender. */
	public Layout<? extends Serializable> getLayout() {
		if (layout == null) {
			return PatternLayout.createDefaultLayout();
		}
		return layout;
	}

	/** Returns whether exceptions during appending are ignored. */
	public boolean isIgnoreExceptions() {
		return ignoreExceptions;
	}

	/** Returns the rules that route the log events. */
	public Rule[] getRules() {
		return rules;
	}
}
