/*
 * Holds an ordered list of findings notification rules, serialized through the "rules" JSON
 * property; FindingsNotifier takes the first rule in this order that matches a commit.
 */
package com.melnevo.index.notifications.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

public class FindingsNotificationRules implements INotificationRules<FindingsNotificationRule>, Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("rules")
	private final List<FindingsNotificationRule> rules;

	public FindingsNotificationRules() {
		this.rules = new ArrayList<>();
	}

	@Override
	public UnmodifiableList<FindingsNotificationRule> getRules() {
		// Callers get a read-only list, so rules cannot be added through this class.
		return CollectionUtils.asUnmodifiable(rules);
	}
}
