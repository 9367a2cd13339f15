package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Group summary information, or, in other words, a cell of the detailed index. */
public class FindingsSummaryGroupInfo extends FindingsSummaryCountInfoBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/* @formatter:off */
	/** The property {@link #groupName}. */
	private static final String GROUP_NAME_PROPERTY = "groupName";
	/** The property {@link #count}. */
	private static final String COUNT_PROPERTY = "count";
	/** The property {@link #countRed}. */
	private static final String COUNT_RED_PROPERTY = "countRed";
	/* @formatter:on */

	/** The group name. */
	@JsonProperty(GROUP_NAME_PROPERTY)
	private final String groupName;

	/** The summaries per finding type id. */
	@JsonProperty("typeIdInfos")
	private final List<FindingsSummaryTypeIdInfo> typeIdInfos = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryGroupInfo(@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(COUNT_PROPERTY) int count, @JsonProperty(COUNT_RED_PROPERTY) int countRed) {
		// Counts are taken as given and not derived from the type id infos.
		this.groupName = groupName;
		this.count = count;
		this.countRed = countRed;
	}

	/** Returns {@link #groupName}. */
	public String getGroup() {
		return groupName;
	}

	/** Returns {@link #typeIdInfos}. */
	public List<FindingsSummaryTypeIdInfo> getTypeIdInfos() {
		return typeIdInfos;
	}

	/** Add a typeId info. */
	public void addTypeIdInfo(FindingsSummaryTypeIdInfo typeIdInfo) {
		// Unlike category infos, this leaves count and countRed unchanged. The group totals may
		// therefore differ from the sum over its type id infos.
		typeIdInfos.add(typeIdInfo);
	}
}
