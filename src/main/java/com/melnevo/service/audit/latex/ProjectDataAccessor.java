package com.melnevo.service.audit.latex;

import com.melnevo.index.audit.checks.CustomExceptionDefinitionCheck;
import com.melnevo.index.audit.checks.ThrowSpecificExceptionsJavaCheck;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.clike.CatchHighLevelExceptionCheck;
import eu.galriro.check.clike.CopyrightHeaderCommentCheck;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.math.MathUtils;

/**
 * Provides an API to extract quality data from SolmeRio project indices.
 */
@SuppressWarnings("restriction")
public class ProjectDataAccessor {

	private static final String THRESHOLDS_OPTION_INDICATOR = "Thresholds";

	private static final String TASK_TAG_GROUP_NAME = "Task tags";
	private static final String CLONE_LENGTH_PROPERTY_KEY = "Length";

	/**
	 * The trailing dot forces floating-point division, giving about 30.42 days. Integer division
	 * would yield 30.
	 */
	private static final double AVERAGE_DAYS_IN_MONTH = 365 / 12.;

	/** Access to metric values and schema of code quality analyses. */
	private MetricDirectoryEntry metricDirectoryEntry;
	private TrackedFindingsIndex trackedFindingsIndex;
	private MetaIndex metaIndex;
	private MetricDirectorySchema schema;
	private AnalysisProfile analysisProfile;

	private String projectAlias;
	private String projectName;

	/**
	 * Lazily initialized. Caches all findings of this project to enable faster access.
	 */
	private List<TrackedFinding> allFindings = null;

	/**
	 * Lazily initialized. Contains only {@link TrackedFinding}s that are clone findings.
	 */
	private List<TrackedFinding> allCloneFindings = null;

	/**
	 * Lazily initialized. Contains the ages of all task tags that are currently tracked by Melnevo.
	 */
	private List<Long> taskAges = null;

	/**
	 * Initialize and access data from a single project defined by the indices at the specified timestamp.
	 * 
	 * @param projectStorageSystem
	 *            The storage system holding all the associated project indices.
	 * @param historyOption
	 *            The timestamp of the analyzed project's version.
	 * @param projectName
	 *            The code name for this project.
	 * @param projectAlias
	 *            The display name for this project.
	 * @param uniformPath
	 *            See {@link #getMetricValue(String)}
	 * @throws StorageException
	 *             thrown if underlying storage system operations fail.
	 */
	public ProjectDataAccessor(SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyOption,
			String projectName, String projectAlias, String uniformPath) throws StorageException {
		this.projectAlias = projectAlias;
		this.projectName = projectName;

		// All indices and the profile are opened here, so every later query reads the state fixed
		// at construction.
		initializeAccessor(projectStorageSystem, historyOption, uniformPath);
	}

	/** Opens all indices needed by processors. */
	private void initializeAccessor(SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyOption,
			String uniformPath) throws StorageException {

		MetricDirectoryIndex metricDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyOption);
		// The schema is read unbranched at the same timestamp, while the metric values above
		// follow the branch in historyOption.
		HistoryAccessOption defaultBranchHistoryOption = HistoryAccessOption
				.readTimestampUnbranched(historyOption.getTimestamp());
		MetricSchemaIndex metricSchemaIndex = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
				"metric-schema", defaultBranchHistoryOption);

		// This is null when no metric entry exists for uniformPath; getMetricValue then throws
		// instead of returning a value.
		metricDirectoryEntry = metricDirectoryIndex.getValue(uniformPath);
		schema = metricSchemaIndex.getPublicSchema();
		trackedFindingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyOption);
		initializeProjectMetaData(projectStorageSystem);
	}

	/** Initializes the meta data from the {@link MetaIndex}. */
	private void initializeProjectMetaData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// The meta index is opened without a history option, so the project configuration and
		// profile are read independently of historyOption's timestamp.
		metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		analysisProfile = projectConfiguration.getEmbeddedProfile();
	}

	/**
	 * Returns <code>true</code> if the given analysis group and analysis is enabled in the current analysis profile,
	 * i.e., should be executed (in case an analysis is run for this project). This does not guarantee that the analysis
	 * findings actually exist for the current analysis time-stamp.
	 */
	public boolean isMetricEnabled(String groupName, String metricName) {
		return AnalysisProfileUtils.isMetricEnabledInProfile(analysisProfile, groupName, metricName);
	}

	/**
	 * Returns <code>true</code> if the given analysis group name is enabled in the currently active profile, i.e.,
	 * whether findings for this analysis group may exist in the current state of the system.
	 */
	public boolean isAnalysisGroupEnabled(String groupName) {
		return AnalysisProfileUtils.isAnalysisGroupEnabled(analysisProfile, groupName);
	}

	/**
	 * See {@link #projectAlias}
	 */
	public String getProjectAlias() {
		return projectAlias;
	}

	/**
	 * See {@link #projectName}
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * See {@link #getMetricValue(String)}.
	 */
	public Assessment getAssessmentMetricValue(String assessmentMetric) throws InternalServiceException {
		Object metricValue = getMetricValue(assessmentMetric);
		CCSMAssert.isTrue(metricValue instanceof Assessment, "Metric value not an Assessment.");
		return (Assessment) metricValue;
	}

	/**
	 * See {@link #getMetricValue(String)}.
	 */
	public double getNumberMetricValue(String numberMetric) throws InternalServiceException {
		Object metricValue = getMetricValue(numberMetric);
		// Any Number subtype is accepted and widened to double, so integer and floating metrics
		// read the same way.
		CCSMAssert.isTrue(metricValue instanceof Number, "Metric value not a Number.");
		return ((Number) metricValue).doubleValue();
	}

	/**
	 * Returns whether metric exists.
	 */
	public boolean metricSchemaHasValue(String metric) {
		// A position of -1 means the schema has no such metric. getMetricValue asserts against
		// exactly this value.
		return schema.getValuePosition(metric) >= 0;
	}

	/** Return metric value found in specified position in {@link #schema}. */
	public Object getMetricValue(String metric) throws InternalServiceException, AssertionError {
		if (metricDirectoryEntry == null) {
			throw new InternalServiceException("No metrics available for project");
		}

		int valuePosition = schema.getValuePosition(metric);
		// Checking after the null test above keeps the "no metrics" case a service exception
		// rather than an assertion failure.
		CCSMAssert.isFalse(valuePosition == -1, "No value position found for analysis " + metric);

		Object metricValue = metricDirectoryEntry.getValue(valuePosition);
		return metricValue;
	}

	/**
	 * Returns the maximum value of any finding of the specified analysis group. The value is taken from the "Value"
	 * property, if it is present in any of the findings. Otherwise it is the lowest upper threshold of the specified
	 * assessment metric.
	 */
	public int getMaxValue(String findingGroup, String assessmentMetric) throws StorageException, InternalServiceException {
		// Integer.MIN_VALUE marks "no finding in this group". A group whose largest value really
		// is Integer.MIN_VALUE also falls back to the thresholds.
		int max =
				getStreamOfAllFindings().filter(finding -> finding.getGroupName().equals(findingGroup))
						.map(ProjectDataAccessor::getStructureMetricValue).max(Integer::compare).orElse(Integer.MIN_VALUE);

		if (max == Integer.MIN_VALUE) {
			// The first element is the first of the two upper thresholds, the green-yellow
			// boundary.
			return getAssessmentThresholds(assessmentMetric).getFirst();
		}

		return max;
	}

	/**
	 * Returns the assessment thresholds for the specified assessment metric.
	 * 
	 * @throws InternalServiceException
	 *             Thrown if no thresholds are available.
	 */
	public Pair<Integer, Integer> getAssessmentThresholds(String assessmentMetric) throws InternalServiceException {
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				Pair<Integer, Integer> thresholds = getThresholdsForAssessmentMetric(assessmentMetric, analysisGroup);
				if (thresholds != null) {
					return thresholds;
				}
			}
		}

		throw new InternalServiceException("Found no matching analysis group or option to parse assessment thresholds for metric '"
				+ assessmentMetric + "'.");
	}

	/**
	 * Returns the assessment thresholds for the specified assessment metric from the given {@link AnalysisGroup} for
	 * the specified assessment metric or null if this analysis group does not contain the metric.
	 */
	private static Pair<Integer, Integer> getThresholdsForAssessmentMetric(String assessmentMetric,
			AnalysisGroup analysisGroup) {
		// The match is by substring, so a group whose name occurs anywhere in the metric name
		// qualifies. The first matching group across all quality indicators wins, and within it
		// the first option whose name contains the indicator text.
		if (assessmentMetric.contains(analysisGroup.getName())) {
			for (String optionName : analysisGroup.getOptionNames()) {
				if (optionName.contains(THRESHOLDS_OPTION_INDICATOR)) {
					return parseThresholds(analysisGroup.getOptionValue(optionName));
				}
			}
		}
		return null;
	}

	/*
	 * Returns a {@link Pair} of upper thresholds (green-yellow-boundary, yellow-red-boundary) that is parsed from the
	 * given thresholdString. The given string is expected to be formatted like this:
	 * ("{red":"10","yellow":"5"}").
	 */
	private static Pair<Integer, Integer> parseThresholds(String optionValue) {

		// The two entries are taken by position, not by key: the first becomes the yellow
		// threshold and the second the red one, whatever their labels say. Exactly two
		// comma-separated entries with one colon each are required. Example:
		// {"yellow":"5","red":"10"} splits into {"yellow":"5" and "red":"10"}, and stripping
		// quotes and braces gives 5 and 10.
		String[] parts = optionValue.split(",");
		CCSMAssert.isTrue(parts.length == 2, "Error is parsing thresholds from value: " + optionValue);

		String[] yellowThresholdParts = parts[0].split(":");
		CCSMAssert.isTrue(yellowThresholdParts.length == 2, "Error is parsing thresholds.");
		// Parsing through Double accepts decimal values, and intValue truncates toward zero, so
		// "7.9" becomes 7.
		int yellowThreshold = Double.valueOf(yellowThresholdParts[1].replaceAll("\"", "").replaceAll("}", ""))
				.intValue();

		String[] redThresholdParts = parts[1].split(":");
		CCSMAssert.isTrue(redThresholdParts.length == 2, "Error is parsing thresholds.");
		int redThreshold = Double.valueOf(redThresholdParts[1].replaceAll("\"", "").replaceAll("}", ""))
				.intValue();

		return new Pair<>(yellowThreshold, redThreshold);
	}

	/**
	 * Extract integer value for structure metrics. Returns null if the value is not present.
	 */
	public static Integer getStructureMetricValue(TrackedFinding finding) {
		// Only Integer values count. A value stored as another numeric type also reaches the
		// assertion below.
		Object value = finding.getProperties().get("Value");
		if (value instanceof Integer) {
			return (Integer) value;
		}

		CCSMAssert.fail("Finding doesn't have a value property: " + finding);
		return null;
	}

	/**
	 * Extract the integer value of the given finding property. Returns null if the value is not present.
	 */
	private static Integer getNumericFindingProperty(String propertyKey, IndexFinding finding) {
		// Only Integer values count. Long or Double property values also reach the assertion
		// below.
		Object propertyObject = finding.getProperties().get(propertyKey);
		if (propertyObject instanceof Integer) {
			return (Integer) propertyObject;
		}

		CCSMAssert.fail("Finding doesn't have a '" + propertyKey + "' numeric property: " + finding);
		return null;
	}

	/** Get stream of all findings for the current project. */
	private Stream<TrackedFinding> getStreamOfAllFindings() throws StorageException {
		// The findings are loaded once per instance and reused. Findings stored in the index after
		// the first call are not seen by any later count.
		if (allFindings == null) {
			// Each index entry holds a list of findings, and these are flattened into one list.
			// Counts over this list therefore count findings, not entries.
			allFindings = trackedFindingsIndex.getAllEntries().extractSecondList().stream()
					.flatMap(List::stream)
					.collect(Collectors.toList());
		}
		return allFindings.stream();
	}

	/**
	 * Returns the number of findings for the given predicate.
	 */
	private long countFindingForCritera(Predicate<IndexFinding> predicate) throws StorageException {
		return getStreamOfAllFindings().filter(predicate).count();
	}

	/**
	 * Returns the number of clone findings
	 */
	public Long getNumberOfClones() throws StorageException {
		// Boxed because the count is returned as Long. The value is never null here.
		return countFindingForCritera(ProjectDataAccessor::isCloneFinding);
	}

	/**
	 * Returns the number of empty catch block findings
	 */
	public long getNumberOfEmptyCatchBlocks() throws StorageException {
		return countFindingForCritera(ProjectDataAccessor::isEmptyCatchBlockFinding);
	}

	/**
	 * Returns the maximum value of the given metric for clone findings.
	 */
	@SuppressWarnings("boxing")
	private Integer maxMetricForCloneFindings(Function<IndexFinding, Integer> f) throws StorageException {
		// The clone subset is derived from the cached full list and cached itself. Both metrics
		// below share this one filtering pass.
		if (allCloneFindings == null) {
			allCloneFindings = getStreamOfAllFindings().filter(ProjectDataAccessor::isCloneFinding)
					.collect(Collectors.toList());
		}

		// With no clone findings, callers receive Integer.MIN_VALUE rather than null or zero.
		return allCloneFindings.stream().map(f).max(Integer::compare).orElse(Integer.MIN_VALUE);
	}

	/**
	 * Returns the number of instances in the clone group that is most frequent in the source code.
	 */
	public Integer getMostFrequentCloneMetric() throws StorageException {
		return maxMetricForCloneFindings(finding -> getNumericFindingProperty("Instances", finding));
	}

	/**
	 * Returns the length of the longest clone found in the source code.
	 */
	public Integer getLongestCloneMetric() throws StorageException {
		return maxMetricForCloneFindings(finding -> getNumericFindingProperty(CLONE_LENGTH_PROPERTY_KEY, finding));
	}

	/**
	 * Returns whether the given finding is part of the provided group.
	 */
	private static boolean isFindingInGroup(IndexFinding finding, String group) {
		// Objects.equals lets findings without a group name simply not match instead of failing.
		return Objects.equals(finding.getGroupName(), group);
	}

	/**
	 * Returns true if finding is a clone finding.
	 */
	private static boolean isCloneFinding(IndexFinding finding) {
		return isFindingInGroup(finding, "Cloning");
	}

	/**
	 * Returns true if the finding has the type Empty Block in the Built-ins Check group.
	 */
	private static boolean isEmptyBlockFinding(IndexFinding finding) {
		if (isFindingInGroup(finding, "General checks (built-in)")) {
			return findingTypeMatches(finding, "General Checks", "Empty blocks");
		}
		return false;
	}

	/**
	 * Returns whether the given finding is an empty catch block finding.
	 * 
	 */
	private static boolean isEmptyCatchBlockFinding(IndexFinding finding) {
		if (isEmptyBlockFinding(finding)) {
			// Only empty blocks whose "Block type" property equals "catch" exactly count. Other
			// block types in the same finding type are excluded.
			return propertyMatchesValue(finding, "Block type", "catch");
		}
		return false;
	}

	/**
	 * Returns true if the given index finding is a finding of the provided check class.
	 */
	private static boolean isFindingForCheck(IndexFinding finding,
			Class<? extends CheckImplementationBase> checkClass) {
		// A check class without the Check annotation never matches any finding. Otherwise the
		// annotated check name is compared with the finding's "Check" property.
		Check checkAnnotation = checkClass.getAnnotation(Check.class);
		if (checkAnnotation != null) {
			return propertyMatchesValue(finding, "Check", checkAnnotation.name());
		}
		return false;
	}

	/**
	 * Returns true if the value of the specified key of the finding's properties matches the expected value.
	 */
	private static boolean propertyMatchesValue(IndexFinding finding, Object key, Object expectedValue) {
		Object propertyValue = finding.getProperties().get(key);
		return Objects.equals(propertyValue, expectedValue);
	}

	/**
	 * Returns whether the given finding matches the provided finding category and group.
	 */
	private static boolean findingTypeMatches(IndexFinding finding, String categoryName, String groupName) {
		// The type id is built from category and name in the same way the finding's own id is
		// formed, so only exact category-and-name pairs match.
		String expectedTypeId = IndexFinding.makeFindingTypeId(categoryName, groupName);
		return Objects.equals(finding.getTypeId(), expectedTypeId);
	}

	/**
	 * Returns true if the given finding is a finding for the {@link CustomExceptionDefinitionCheck}
	 */
	private static boolean isCustomExceptionFinding(IndexFinding finding) {
		return isFindingForCheck(finding, CustomExceptionDefinitionCheck.class);
	}

	/**
	 * Returns true if the given finding is a finding for the {@link ThrowSpecificExceptionsJavaCheck}
	 */
	private static boolean isThrowOfHighLevelExceptionFinding(IndexFinding finding) {
		return isFindingForCheck(finding, ThrowSpecificExceptionsJavaCheck.class);
	}

	/**
	 * Returns true if the given finding is a finding for the {@link CatchHighLevelExceptionCheck}
	 */
	private static boolean isCatchOfHighLevelExceptionFinding(IndexFinding finding) {
		return isFindingForCheck(finding, CatchHighLevelExceptionCheck.class);
	}

	/**
	 * Returns true if the given finding is a finding for the {@link CopyrightHeaderCommentCheck}
	 */
	private static boolean isCopyrightCompletenessFinding(IndexFinding finding) {
		return isFindingForCheck(finding, CopyrightHeaderCommentCheck.class);
	}

	/**
	 * Returns whether finding is a finding for a Task Tag
	 */
	private static boolean isTaskTagFinding(IndexFinding finding) {
		return isFindingInGroup(finding, TASK_TAG_GROUP_NAME);
	}

	/**
	 * Returns the number of findings for the given predicate.
	 */
	private long countFindingsForPredicate(Predicate<IndexFinding> predicate) throws StorageException {
		return getStreamOfAllFindings().filter(predicate).count();
	}

	/**
	 * Returns the number of files that contain any finding that adheres to the given predicate.
	 */
	private long countFilesWithFindingForPredicate(Predicate<IndexFinding> predicate) throws StorageException {
		// This reads the index again instead of using the cached list. Each entry counts at most
		// once, however many of its findings match.
		return trackedFindingsIndex.getAllEntries().stream()
				.filter(pair -> pair.getSecond().stream().filter(predicate).findAny().isPresent())
				.count();
	}

	/**
	 * Returns the number of exceptions that are custom for this project.
	 */
	public long getNumberOfCustomExceptions() throws StorageException {
		return countFindingsForPredicate(ProjectDataAccessor::isCustomExceptionFinding);

	}

	/**
	 * Returns the number of file that contain a finding of type {@link CatchHighLevelExceptionCheck}
	 */
	public long getNumberOfFilesWithHighLevelCatch() throws StorageException {
		return countFilesWithFindingForPredicate(ProjectDataAccessor::isCatchOfHighLevelExceptionFinding);
	}

	/**
	 * Returns the number of file that contain a finding of type {@link ThrowSpecificExceptionsJavaCheck}
	 */
	public long getNumberOfFilesWithHighLevelThrows() throws StorageException {
		return countFilesWithFindingForPredicate(ProjectDataAccessor::isThrowOfHighLevelExceptionFinding);
	}

	/**
	 * Returns the number of findings in the copyright completeness check.
	 */
	public long getNumberOfCopyrightCompletenessFindings() throws StorageException {
		return countFindingsForPredicate(ProjectDataAccessor::isCopyrightCompletenessFinding);
	}

	/**
	 * Returns the median age of all currently open task tags in months.
	 */
	public double getTaskAgeMedianByMonths() throws StorageException {
		// The median is taken over the cached ages, so repeated calls on one instance reuse the
		// same list.
		return MathUtils.median(getTaskAgesInMonths());
	}

	/**
	 * Returns the mean age of all currently open task tags in months.
	 */
	public double getMeanTaskAgeByMonths() throws StorageException {
		return MathUtils.mean(getTaskAgesInMonths());
	}

	/**
	 * Returns a list with the ages (in months) of all task tags.
	 */
	private List<Long> getTaskAgesInMonths() throws StorageException {
		if (taskAges == null) {
			taskAges = getStreamOfAllFindings().filter(ProjectDataAccessor::isTaskTagFinding)
					.map(ProjectDataAccessor::getFindingAgeInMonths)
					.collect(Collectors.toList());
		}

		return taskAges;
	}

	/**
	 * Returns the age of the given finding in months.
	 */
	private static long getFindingAgeInMonths(TrackedFinding finding) {
		// The birth commit timestamp is used as milliseconds since the epoch, which is what the
		// Date constructor expects.
		Date creationDate = new Date(finding.getBirthCommit().getTimestamp());
		// The current time is taken on every call, but the result is cached in taskAges. Ages
		// therefore stay relative to the first request on this instance.
		Date now = new Date();

		long diffInDays = DateUtils.diff(creationDate, now, TimeUnit.DAYS);

		// Ages are rounded to whole months. Example: 45 days gives 1.48, so 1 month; 46 days gives
		// 1.51, so 2 months.
		return Math.round(diffInDays / AVERAGE_DAYS_IN_MONTH);
	}
}
