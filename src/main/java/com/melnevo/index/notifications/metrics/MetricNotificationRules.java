/*
 * Holds an ordered list of metric notification rules, serialized through the "rules" JSON
 * property; MetricNotifier evaluates every rule in it, not just the first match.
 */
package com.melnevo.index.notifications.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

public class MetricNotificationRules implements INotificationRules<MetricNotificationRule>, Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("rules")
	private final List<MetricNotificationRule> rules;

	public MetricNotificationRules() {
		this.rules = new ArrayList<>();
	}

	/**
	 * Package-private, so only code in this package can add rules; duplicates are not filtered.
	 */
	void addRule(MetricNotificationRule rule) {
		rules.add(rule);
	}

	/** Returns an unmodifiable view of the rules */
	@Override
	public UnmodifiableList<MetricNotificationRule> getRules() {
		return CollectionUtils.asUnmodifiable(rules);
	}
}
