package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/** A guideline summary for one guideline. */
public class FindingsSummaryGuidelineInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/* @formatter:off */
	/** The property {@link #guidelineName}. */
	private static final String GUIDELINE_NAME_PROPERTY = "guidelineName";
	/** The property {@link #ruleInfos}. */
	private static final String RULE_INFOS_PROPERTY = "ruleInfos";
	/* @formatter:on */

	/** The guideline name. */
	@JsonProperty(GUIDELINE_NAME_PROPERTY)
	private final String guidelineName;

	/** The rule summaries of this guideline. */
	@JsonProperty(RULE_INFOS_PROPERTY)
	private final List<FindingsSummaryGuidelineRuleInfo> ruleInfos;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryGuidelineInfo(@JsonProperty(GUIDELINE_NAME_PROPERTY) String guidelineName,
			@JsonProperty(RULE_INFOS_PROPERTY) List<FindingsSummaryGuidelineRuleInfo> ruleInfos) {
		// The rule list is stored without copying or a null check. No getter exposes it, so it is
		// only read through serialization.
		this.guidelineName = guidelineName;
		this.ruleInfos = ruleInfos;
	}
}
