/*
 * Flattens a findings summary, a tree of categories, groups and type ids, into one map entry per
 * type id whose value is its count. This lets two instances' findings be compared key by key.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;

/**
 * {@link ProjectComparisonContributionBase} implementation that compares
 * findings summaries.
 */
public class FindingsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1;

	private final List<FindingsSummaryCategoryInfo> findingsSummary;

	/** Constructor. */
	public FindingsComparisonContribution(String contributor, String project,
			List<FindingsSummaryCategoryInfo> findingsSummary) {
		super(contributor, project);
		this.findingsSummary = findingsSummary;
	}

	@Override
	public Map<String, String> getValues() {
		Map<String, String> result = new HashMap<>();
		for (FindingsSummaryCategoryInfo categoryInfo : findingsSummary) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				for (FindingsSummaryTypeIdInfo typeIdInfo : groupInfo.getTypeIdInfos()) {
					// The key joins category, group and type id with slashes. For example,
					// category Structure, group Size, type id long-method with count 3 gives
					// Structure/Size/long-method mapped to 3. A repeated key overwrites the
					// earlier count.
					result.put(categoryInfo.getCategoryName() + "/" + groupInfo.getGroup() + "/"
							+ typeIdInfo.getTypeId(), Integer.toString(typeIdInfo.getCount()));
				}
			}
		}
		return result;
	}
}
