package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A guideline summary for one rule. */
public class FindingsSummaryGuidelineRuleInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/* @formatter:off */
	/** The property {@link #ruleName}. */
	private static final String RULE_NAME_PROPERTY = "ruleName";
	/* @formatter:on */

	/** The rule name. */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryGuidelineRuleInfo(@JsonProperty(RULE_NAME_PROPERTY) String ruleName) {
		// Only the rule name is kept, and there is no getter, so the value is reachable only
		// through serialization.
		this.ruleName = ruleName;
	}
}
