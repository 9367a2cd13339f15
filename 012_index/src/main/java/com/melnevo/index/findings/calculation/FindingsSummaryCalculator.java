package com.melnevo.index.findings.calculation;

import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGuidelineInfo;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Summary over all findings of one Findings List. */
public class FindingsSummaryCalculator {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Finding counts for each group and each assessment of each quality indicator. We create this mapping because in
	 * the analysis profile we create browsable paths, which consist entirely of groups in the indexes we do not care
	 * for the quality indicator level here.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingGroupCounts = new TwoDimHashMap<>();

	/**
	 * Finding counts for each type and each group. It is not necessary to count WHITE findings here since we don't
	 * display those. We create this mapping because in the analysis profile we create browsable paths, which consist
	 * entirely of groups.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCounts = new TwoDimHashMap<>();

	/** Finding counts for each guideline, for example TIOBE. */
	private final CounterSet<String> findingGuidelineCounts = new CounterSet<>();

	/**
	 * Rule counts per guideline.
	 *
	 * <ul>
	 * <li>TIOBE
	 * <ul>
	 * <li>1.1.1: counts...
	 * </ul>
	 * <li>MISRA
	 * <ul>
	 * <li>3.2: counts...
	 * </ul>
	 * </ul>
	 */
	private final Map<String, CounterSet<String>> findingGuidelineRuleCounts = new HashMap<>();

	/**
	 * The counter set for all rules.
	 *
	 * <ul>
	 * <li>RuleInfo
	 * <ul>
	 * <li>RED
	 * <li>counts
	 * </ul>
	 * </ul>
	 */
	private final Map<RulesetInfo, CounterSet<ETrafficLightColor>> rulesCounter = new HashMap<>();

	/**
	 * Map of all typeIds found in the findings, mapped to the respective code scope from the merged findings.
	 * <p>
	 * When determining the names, we need to look through all versions of the findings schema, so we need to know all
	 * relevant typeIds beforehand!
	 */
	private final Map<String, CodeScopeName> allTypeIds = new HashMap<>();

	/**
	 * Creates the summary for the given findings information.
	 */
	public static <T extends TrackedFinding> FindingsSummaryInfo createFindingsSummary(
			List<T> findings, boolean reportCategoriesWithoutFindings, boolean reportRulesWithoutFindings,
			FindingsCalculationInfo calculationInfo) throws StorageException {

		FindingsSummaryCalculator calculator = new FindingsSummaryCalculator();

		for (TrackedFinding finding : findings) {
			calculator.computeFindingCounts(finding);
		}

		// Configured groups are added only after all findings are counted, so that existing
		// counters are never replaced with empty ones.
		if (reportCategoriesWithoutFindings) {
			calculator.addAdditionalConfiguredQualityIndicators(calculationInfo);
		}

		return calculator.createFindingsSummary(calculationInfo, reportRulesWithoutFindings);
	}

	private void computeFindingCounts(TrackedFinding finding) {
		ETrafficLightColor assessment = finding.getAssessment();
		// Other assessments are only logged and are still counted below, so a group total can
		// include findings that are neither RED nor YELLOW.
		if (assessment != ETrafficLightColor.RED && assessment != ETrafficLightColor.YELLOW) {
			LOGGER.error("Found invalid assessment '{}', only YELLOW and RED are supported.", assessment);
		}

		String category = finding.getCategoryName();
		String group = finding.getGroupName();
		String typeId = finding.getTypeId();

		findingGroupCounts.computeIfAbsent(category, group, (ignored1, ignored2) -> new CounterSet<>()).inc(assessment);
		// The first finding seen for a type ID fixes its code scope, and later findings of that
		// type with a different scope do not change it. The name lookup uses only this scope.
		allTypeIds.putIfAbsent(typeId, finding.getCodeScopeName());
		// This is keyed by group only, not by category, so a group name shared by two categories
		// shows the same type counts under both.
		findingTypeIdCounts.computeIfAbsent(group, typeId, (ignored1, ignored2) -> new CounterSet<>()).inc(assessment);

		for (Entry<String, Set<String>> guidelineMapping : finding.getGuidelineMapping().entrySet()) {
			for (String ruleIdAndName : guidelineMapping.getValue()) {
				// The guideline is counted once per finding even when the finding maps to several
				// of its rules, so this count can be lower than the sum of that guideline's rule
				// counts.
				String guidelineName = guidelineMapping.getKey();
				Optional<RulesetInfo> rule = GuidelineMapping.getInstance().getRule(guidelineName, ruleIdAndName);
				if (rule.isEmpty()) {
					LOGGER.error("Could not find guideline rule '{}' of guideline '{}'.", ruleIdAndName,
							guidelineName);
					continue;
				}
				// A rule that the registry cannot resolve is skipped here but still goes into the
				// per-guideline rule counts below, because those are keyed by the raw rule string.
				rulesCounter.computeIfAbsent(rule.get(), key -> new CounterSet<>()).inc(assessment);
			}

			findingGuidelineCounts.inc(guidelineMapping.getKey());
			findingGuidelineRuleCounts.computeIfAbsent(guidelineMapping.getKey(), key -> new CounterSet<>())
					.incAll(guidelineMapping.getValue());
		}
	}

	/**
	 * Retrieves the configured quality indicators and adds them to the findings summary as well, so that every
	 * configured quality indicator gets reported.
	 */
	private void addAdditionalConfiguredQualityIndicators(FindingsCalculationInfo calculationInfo)
			throws StorageException {
		PublicProjectId projectId = calculationInfo.projectId();
		IndexLayer indexLayer = calculationInfo.indexLayer();
		try {
			// Retrieve the project configurations from the global index
			AnalysisProfileIndex analysisProfileIndex = indexLayer
					.openGlobalIndex(AnalysisProfileIndex.class);
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
					indexLayer);
			ConfigurationTemplateManager templateManager = AnalysisProfileUtils.getTemplateManager(analysisProfileIndex,
					indexLayer.openGlobalStorageSystem(), projectConfiguration);

			// Retrieve the configured quality indicators from the analysis profile
			CodeScopeAware<List<QualityIndicator>> configuredQualityIndicators = AnalysisProfileUtils.getConfiguredQualityIndicatorsPerCodeScope(
					indexLayer, projectConfiguration);

			populateConfiguredQualityIndicatorToFindingsSummary(configuredQualityIndicators, templateManager);
		} catch (ProjectConfigurationException e) {
			// Configuration failures are wrapped so that callers need to handle only
			// StorageException.
			throw new StorageException(e);
		}
	}

	private void populateConfiguredQualityIndicatorToFindingsSummary(
			CodeScopeAware<List<QualityIndicator>> qualityIndicators, ConfigurationTemplateManager templateManager) {
		for (CodeScopeName codeScopeName : qualityIndicators.getCodeScopeNames()) {
			for (QualityIndicator qualityIndicator : qualityIndicators.getValue(codeScopeName)) {
				String category = qualityIndicator.getName();
				UnmodifiableList<AnalysisGroup> groups = qualityIndicator.getGroups();
				addCounterSetToGroup(templateManager, codeScopeName, groups, category);
			}
		}
	}

	private void addCounterSetToGroup(ConfigurationTemplateManager templateManager, CodeScopeName codeScopeName,
			UnmodifiableList<AnalysisGroup> groups, String category) {
		for (AnalysisGroup analysisGroup : groups) {
			String groupName = analysisGroup.getName();
			AnalysisGroupDescriptor group = templateManager.getAnalysisGroup(groupName, codeScopeName);
			// A group named in the profile but missing from the template for this code scope is
			// logged and skipped, and reporting goes on for the remaining groups.
			if (group == null) {
				LOGGER.error("Analysis group {} found in analysis profile but not available in configuration template",
						groupName);
				continue;
			}

			// Only groups that produce findings are displayed
			if (!hasFindingDescriptor(group)) {
				continue;
			}

			// Groups are keyed by the indicator name as the category, which has to match the
			// category name that findings carry for their counts to be merged.
			if (!findingGroupCounts.containsKey(category, groupName)) {
				// An empty counter makes the group appear in the summary with zero total and zero
				// RED findings. A group that already has counts from findings keeps them.
				findingGroupCounts.putValue(category, groupName, new CounterSet<>());
			}
		}
	}

	/**
	 * Returns whether the given analysis group has a finding descriptor.
	 */
	private static boolean hasFindingDescriptor(AnalysisGroupDescriptor analysisGroupDescriptor) {
		List<ConfigurationItemBase> configurationItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configurationItemBase : configurationItems) {
			if (configurationItemBase instanceof FindingDescriptor) {
				return true;
			}
		}
		return false;
	}

	private FindingsSummaryInfo createFindingsSummary(FindingsCalculationInfo calculationInfo,
			boolean reportRulesWithoutFindings) throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);

		Map<String, String> typeIdToName = getTypeIdToName(findingsSchemaIndex);
		List<FindingsSummaryCategoryInfo> categoryInfos = getCategoryInfos(typeIdToName);

		// Guideline rules are summarized from rulesCounter alone. The per-guideline counters
		// filled above are not passed on.
		List<FindingsSummaryGuidelineInfo> guidelineInfos = GuidelineSummaryCalculator.createGuidelineSummary(
				calculationInfo, reportRulesWithoutFindings, rulesCounter);

		return new FindingsSummaryInfo(categoryInfos, guidelineInfos);
	}

	/** Determines all names for type IDs encountered in the findings. */
	private Map<String, String> getTypeIdToName(FindingsSchemaIndex findingsSchemaIndex) throws StorageException {
		// Type IDs are grouped by code scope so that the schema index can be queried once for all
		// scopes.
		CodeScopeAware<Set<String>> typeIdByCodeScope = CodeScopeAware.empty();
		allTypeIds.forEach(
				(id, scope) -> typeIdByCodeScope.getOrComputeValue(scope, ignore -> new HashSet<>()).add(id));

		CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions = findingsSchemaIndex
				.getFindingTypeDescriptions(typeIdByCodeScope);

		Map<String, String> result = new HashMap<>();
		for (Entry<String, CodeScopeName> entry : allTypeIds.entrySet()) {
			String typeId = entry.getKey();
			var codeScope = entry.getValue();
			// If the schema has no description for a type ID, the type ID itself is used as the
			// display name.
			String typeName = Optional.ofNullable(findingTypeDescriptions.getValue(codeScope).get(typeId))
					.map(FindingTypeDescription::getName).orElse(typeId);

			result.put(typeId, typeName);
		}
		return result;
	}

	private List<FindingsSummaryCategoryInfo> getCategoryInfos(Map<String, String> typeIdToName) {
		List<FindingsSummaryCategoryInfo> categoryInfos = new ArrayList<>();
		// Categories, groups and type IDs are sorted so that the summary order does not depend on
		// hash map iteration order.
		for (String categoryName : CollectionUtils.sort(findingGroupCounts.getFirstKeys())) {
			FindingsSummaryCategoryInfo categoryInfo = new FindingsSummaryCategoryInfo(categoryName);
			for (String group : CollectionUtils.sort(findingGroupCounts.getSecondKeys(categoryName))) {
				var detailedCounter = findingGroupCounts.getValue(categoryName, group);
				var groupInfo = new FindingsSummaryGroupInfo(group, detailedCounter.getTotal(),
						detailedCounter.getValue(ETrafficLightColor.RED));
				// Type counts come from findingTypeIdCounts keyed by group alone, so a group added
				// without findings has no type entries and yields an empty list here.
				for (String typeId : CollectionUtils.sort(findingTypeIdCounts.getSecondKeys(group))) {
					var detailedTypesCounter = findingTypeIdCounts.getValue(group, typeId);
					var typeIdInfo = new FindingsSummaryTypeIdInfo(typeIdToName.get(typeId), typeId,
							detailedTypesCounter.getTotal(), detailedTypesCounter.getValue(ETrafficLightColor.RED));
					groupInfo.addTypeIdInfo(typeIdInfo);
				}
				categoryInfo.addGroupInfo(groupInfo);
			}
			categoryInfos.add(categoryInfo);
		}

		return categoryInfos;
	}

}
