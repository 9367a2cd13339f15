package com.melnevo.index.findings.calculation;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.AnalysisProfileConfigurationUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/** Helper class for getting the findings summary of a set of tracked findings. */
public class FindingsSummaryCalculator {

	/**
	 * Fields used for summarizing findings
	 */
	private final FindingsCalculationInfo calculationInfo;

	/** Maps categories and groups to counts of their findings */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingGroupCounts =
			new TwoDimHashMap<>();

	/** Maps groups and type ids to counts of their findings */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCounts =
			new TwoDimHashMap<>();

	/** Constructor. */
	private FindingsSummaryCalculator(FindingsCalculationInfo calculationInfo) {
		this.calculationInfo = calculationInfo;
	}

	/**
	 * Create findings summary, which provides a hierarchical view of the number of findings. This is keyed by
	 * category, then group, and then type ID. The elements are sorted by their respective key. Fills the groups of all
	 * existing findings. This additionally adds all groups for all configured QualityIndicators, if applicable.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		return createFindingsSummary(findings, reportCategoriesWithoutFindings, new FindingsCalculationInfo(serviceInfo));
	}

	/**
	 * Create findings summary, which provides a hierarchical view of the number of findings. This is keyed by
	 * category, then group, and then type ID. The elements are sorted by their respective key. Fills the groups of all
	 * existing findings. This additionally adds all groups for all configured {@link QualityIndicator}s, if applicable.
	 *
	 * @param reportCategoriesWithoutFindings determines whether all configured groups for quality indicators should
	 *                                        be added to the result even if no findings exist.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, FindingsCalculationInfo calculationInfo) throws StorageException {
		// A new calculator per call, because its count maps only ever grow and are never reset.
		FindingsSummaryCalculator calculator = new FindingsSummaryCalculator(calculationInfo);
		for (TrackedFinding finding : findings) {
			calculator.computeFindingCounts(finding);
		}
		// Configured groups are added after real findings are counted, so they only fill gaps and
		// never replace existing counters.
		if (reportCategoriesWithoutFindings) {
			calculator.addAdditionalConfiguredQualityIndicators(calculationInfo);
		}

		return calculator.createFindingsSummaryList();
	}

	private void computeFindingCounts(TrackedFinding finding) {
		String category = finding.getCategoryName();
		String group = finding.getGroupName();
		String typeId = finding.getTypeId();

		// Prepare group and IdType counters
		if (!findingGroupCounts.containsKey(category, group)) {
			// Counters are created on first sight of a key, so getValue below never returns null
			// for this finding.
			findingGroupCounts.putValue(category, group, new CounterSet<>());
		}

		// Type IDs are keyed by group only, not category, so the same group in two categories
		// shares one set of type counts.
		if (!findingTypeIdCounts.containsKey(group, typeId)) {
			findingTypeIdCounts.putValue(group, typeId, new CounterSet<>());
		}

		CounterSet<ETrafficLightColor> groupCount = findingGroupCounts.getValue(category, group);
		CounterSet<ETrafficLightColor> typeIdCount = findingTypeIdCounts.getValue(group, typeId);

		// If the checks fail, a new type of assessment has been added and must be supported by this plugin
		ETrafficLightColor assessment = finding.getAssessment();
		// Other colors are still counted after the error is logged; they add to the totals but not
		// to the red counts.
		if (assessment != ETrafficLightColor.RED && assessment != ETrafficLightColor.YELLOW) {
			calculationInfo.getLogger().error("Found invalid assessment, only YELLOW and RED are supported.");
		}
		groupCount.inc(assessment);
		typeIdCount.inc(assessment);
	}

	/**
	 * Add all {@link QualityIndicator}s from the current {@link ProjectConfiguration} to the findingGroupCounts Map.
	 */
	private void addAdditionalConfiguredQualityIndicators(FindingsCalculationInfo calculationInfo) throws StorageException {
		// Only runs when categories without findings are requested, since it reads project and
		// profile configuration.
		String projectName = calculationInfo.getProjectName();
		IStorageSystemProvider rootStorageSystem = calculationInfo.getRootStorageSystemProvider();
		try {
			AnalysisProfileIndex analysisProfileIndex = IndexUtils.openAnalysisProfileIndex(rootStorageSystem);
			ProjectConfiguration projectConfiguration =
					ProjectConfigurationUtils.getProjectConfiguration(projectName, rootStorageSystem);
			AnalysisProfile analysisProfile =
					analysisProfileIndex.getValue(projectConfiguration.getAnalysisProfileName());
			ConfigurationTemplate configurationTemplate =
					AnalysisProfileUtils.getTemplateForProfile(analysisProfile, IndexUtils.getGlobalPartition(rootStorageSystem));
			List<QualityIndicator> qualityIndicators = AnalysisProfileConfigurationUtils
					.getConfiguredQualityIndicators(rootStorageSystem,
							ProjectConfigurationUtils.getAnalysisProfileNameForProject(projectName,
									rootStorageSystem));
			populateConfiguredQualityIndicatorToFindingsSummary(qualityIndicators, configurationTemplate);
		} catch (ProjectConfigurationException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Populate the configured {@link QualityIndicator}s to the findingGroupCounts Map.
	 */
	private void populateConfiguredQualityIndicatorToFindingsSummary(Collection<QualityIndicator> qualityIndicators,
			ConfigurationTemplate configurationTemplate) {
		for (QualityIndicator qualityIndicator : qualityIndicators) {
			String category = qualityIndicator.getName();
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				String group = analysisGroup.getName();
				// The group is only added if the finding summary does not have it yet
				// and the template has a FindingDescriptor for the given group
				if (hasFindingDescriptor(configurationTemplate.getAnalysisGroup(group)) &&
						!findingGroupCounts.containsKey(category, group)) {
					// An empty counter reports the group with a total of zero and no type ID rows.
					findingGroupCounts.putValue(category, group, new CounterSet<>());
				}
			}
		}
	}

	/**
	 * Checks if an AnalysisGroupDescriptor has a FindingDescriptor.
	 */
	private static boolean hasFindingDescriptor(AnalysisGroupDescriptor analysisGroupDescriptor) {
		// Returns true on the first FindingDescriptor; an empty item list returns false.
		List<ConfigurationItemBase> configurationItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configurationItemBase : configurationItems) {
			if (configurationItemBase instanceof FindingDescriptor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prepares data for display in the summary table. Returns the resulting findings summary.
	 */
	private List<FindingsSummaryCategoryInfo> createFindingsSummaryList() {
		List<FindingsSummaryCategoryInfo> result = new ArrayList<>();

		// Categories, groups and type IDs are each sorted so the summary order does not depend on
		// hash map order.
		for (String categoryName : CollectionUtils.sort(findingGroupCounts.getFirstKeys())) {
			FindingsSummaryCategoryInfo categoryInfo = new FindingsSummaryCategoryInfo(categoryName);

			// Add a group result for each group which has been encountered
			// for the current category
			for (String group : CollectionUtils.sort(findingGroupCounts.getSecondKeys(categoryName))) {
				CounterSet<ETrafficLightColor> detailedCounter = findingGroupCounts.getValue(categoryName, group);
				// The group info holds the total of all colors and, separately, the red count; for
				// 3 red and 2 yellow this gives 5 and 3.
				FindingsSummaryGroupInfo groupInfo = new FindingsSummaryGroupInfo(group,
						detailedCounter.getTotal(), detailedCounter.getValue(ETrafficLightColor.RED));

				// Add separate counts for each type ID of the group
				for (String typeId : CollectionUtils.sort(findingTypeIdCounts.getSecondKeys(group))) {
					CounterSet<ETrafficLightColor> detailedTypesCounter =
							findingTypeIdCounts.getValue(group, typeId);
					FindingsSummaryTypeIdInfo typeIdInfo = new FindingsSummaryTypeIdInfo(
							typeId, typeId, detailedTypesCounter.getTotal(),
							detailedTypesCounter.getValue(ETrafficLightColor.RED));
					groupInfo.addTypeIdInfo(typeIdInfo);
				}

				categoryInfo.addGroupInfo(groupInfo);
			}

			result.add(categoryInfo);
		}

		return result;
	}
}
