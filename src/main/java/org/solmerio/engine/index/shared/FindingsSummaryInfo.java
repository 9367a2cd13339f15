package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/** The summary of findings. */
public class FindingsSummaryInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/* @formatter:off */
	/** The property {@link #categoryInfos}. */
	private static final String CATEGORY_INFOS_PROPERTY = "categoryInfos";
	/** The property {@link #guidelineInfos}. */
	private static final String GUIDELINE_INFOS_PROPERTY = "guidelineInfos";
	/* @formatter:on */

	/** The category infos. */
	@JsonProperty(CATEGORY_INFOS_PROPERTY)
	private final List<FindingsSummaryCategoryInfo> categoryInfos;

	/** The guideline infos. */
	@JsonProperty(GUIDELINE_INFOS_PROPERTY)
	private final List<FindingsSummaryGuidelineInfo> guidelineInfos;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryInfo(@JsonProperty(CATEGORY_INFOS_PROPERTY) List<FindingsSummaryCategoryInfo> categoryInfos,
			@JsonProperty(GUIDELINE_INFOS_PROPERTY) List<FindingsSummaryGuidelineInfo> guidelineInfos) {
		// Both lists are stored without copying or a null check. getCategoryInfos returns the same
		// list object, so changes through it alter this summary. Guideline infos have no getter.
		this.categoryInfos = categoryInfos;
		this.guidelineInfos = guidelineInfos;
	}

	/** Returns {@link #categoryInfos}. */
	public List<FindingsSummaryCategoryInfo> getCategoryInfos() {
		return categoryInfos;
	}
}
