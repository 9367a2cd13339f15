package com.melnevo.index.testcoverage;

import com.google.common.collect.Sets;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Synchronizes the general {@link AMetricIndex}s with the {@link ELineCoverage}
 * indices.
 */
public abstract class CoverageMetricSynchronizerBase extends ContentIndexInputProcessorBase {

	/** Metric index for the metric data to write. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index to write the metrics to.")
	public MetricsIndex metricsIndex;

	/** The line coverage index. */
	protected LineCoverageIndex lineCoverageIndex;

	/** The line coverage delta. */
	protected KeyDelta lineCoverageDelta;

	/** The coverage partition groups. */
	private final List<CoveragePartitionGroup> coveragePartitionGroups = new ArrayList<>();

	/** The probe coverage index. */
	protected ProbeCoverageIndex probeCoverageIndex;

	/** The probe coverage delta. */
	private KeyDelta probeCoverageDelta;

	/** Flag that tracks whether the coverable data has been written already */
	private boolean coverableDataHasBeenStored = false;

	/** Sets the line coverage index and delta. */
	@ASolmeRioParameter(name = "line-coverage", description = "Connection to the line coverage data.", minOccurrences = 1, maxOccurrences = 1)
	public void setLineCoverageIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index.")
			LineCoverageIndex lineCoverageIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.")
			KeyDelta lineCoverageChanges) {
		this.lineCoverageIndex = lineCoverageIndex;
		this.lineCoverageDelta = lineCoverageChanges;
	}

	/**
	 * Adds a coverage group, effectively specifying how to a group of partitions is used
	 * to compute coverage metrics.
	 *
	 * Generally, coverage metrics have a coverable (sub-)partition and a covered (sub-)partition.
	 * One can add several coverage groups. For each coverage group, the coverage metrics are computed
	 * by taking the coverage data in all the partitions matching the pattern and storing the coverage metrics
	 * in the partition specified by <code>coveredPartition</code>. The coverable partition is usually globally
	 * named.
	 *
	 * If there is no coverage group defined in an XML file, only one group gets added with
	 * {@link #getDefaultCoveredPartitionName()} and ".*" as values.
	 *
	 * @param coveredPartition the name of the covered (sub-)partition, e.g. "manual" or "system".
	 * @param pattern the pattern used to filter for the partitions to use as coverage data
	 */
	@ASolmeRioParameter(name = "coverage-group")
	public void addCoverageGroup(
			@ASolmeRioAttribute(name = "covered-partition") String coveredPartition,
			@ASolmeRioAttribute(name = "pattern") String pattern) {
		coveragePartitionGroups.add(new CoveragePartitionGroup(coveredPartition, pattern));
	}

	/** Sets the probe coverage index and delta. */
	@ASolmeRioParameter(name = "probe-coverage", description = "Connection to the probe coverage data.", minOccurrences = 1, maxOccurrences = 1)
	public void setProbeCoverageIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index.")
			ProbeCoverageIndex probeCoverageIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.")
			KeyDelta probeCoverageChanges) {
		this.probeCoverageIndex = probeCoverageIndex;
		this.probeCoverageDelta = probeCoverageChanges;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Without any configured group, one default group covering every partition is added so
		// that metrics are still written; it is added before removeDeletedMetrics so its covered
		// partition is included in the deletions.
		if (coveragePartitionGroups.isEmpty()) {
			addCoverageGroup(getDefaultCoveredPartitionName(), ".*");
		}
		// Deletions run before the per-group updates, so entries for removed elements are cleared
		// from the coverable partition and from every group's covered partition first.
		removeDeletedMetrics();

		// Each group writes its own covered partition, while the shared coverable partition is
		// written only by the first group that stores data (see storeData).
		for (CoveragePartitionGroup partitionGroup : coveragePartitionGroups) {
			updateCoverageMetrics(contentDelta, lineCoverageDelta, probeCoverageDelta, partitionGroup);
		}
		return null;
	}

	/** Finds the changes which occurred in the line coverage index and update them */
	protected PairList<String, LineCoverageInfo> getLineCoverageInfosToUpdate(CoveragePartitionGroup partitionGroup)
			throws StorageException {
		Set<String> keysToUpdate = getUniformPathsToUpdate(lineCoverageDelta);

		// With no changed content and no changed coverage, there is nothing to load and an empty
		// list is returned.
		if (keysToUpdate.isEmpty()) {
			return new PairList<>();
		}

		return loadLineCoverageInfosWithCorrection(new ArrayList<>(keysToUpdate), partitionGroup);
	}

	protected Set<String> getUniformPathsToUpdate(KeyDelta coverageDelta) {
		// A path needs recomputing when either its content or its coverage changed; coverage keys
		// carry a partition and are split so only the path part is merged in.
		Set<String> keysToUpdate = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());

		/** Also update elements for which the coverage has changed: */
		keysToUpdate.addAll(PartitionIndexBase.splitKeys(coverageDelta.getAddedOrChangedKeysAsStrings()).getValues());
		// Deleted coverage keys are included as well, so a path whose coverage was removed gets
		// recomputed without that coverage rather than keeping stale values.
		keysToUpdate.addAll(PartitionIndexBase.splitKeys(coverageDelta.getDeletedKeysAsStrings()).getValues());
		return keysToUpdate;
	}


	/** Updates the metrics. */
	protected abstract void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta,
			KeyDelta probeCoverageDelta, CoveragePartitionGroup partitionGroup)
			throws SolmeRioException;

	/**
	 * Loads the coverage infos and applies the line level coverage correction.
	 * This converts the coverage statement based coverage entries into line-based
	 * coverage entries.
	 */
	protected PairList<String, LineCoverageInfo> loadLineCoverageInfosWithCorrection(List<String> uniformPaths,
			CoveragePartitionGroup partitionGroup)
			throws StorageException {

		List<LineCoverageInfo> lineCoverageInfos = loadLineCoverageInfos(uniformPaths, partitionGroup);
		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPaths);

		PairList<String, LineCoverageInfo> correctedLineCoverageInfos = new PairList<>();
		// The loaded coverage infos and element infos are both positional, so index i refers to
		// the same uniform path in both lists.
		for (int i = 0; i < uniformPaths.size(); ++i) {
			TokenElementInfo tokenElementInfo = elementInfos.get(i);
			// Paths without a content element, for example after a deletion, are skipped and get
			// no metric value.
			if (tokenElementInfo == null) {
				continue;
			}
			LineCoverageInfo lineCoverageInfo = lineCoverageInfos.get(i);
			List<ShallowEntity> entities = getShallowEntitiesForLineCoverageCorrection(tokenElementInfo);

			boolean lineCoverageInfoPresent = lineCoverageInfo != null;
			// An element without coverage data still gets an empty info so its coverable lines are
			// counted, giving zero covered lines instead of no entry.
			if (!lineCoverageInfoPresent) {
				lineCoverageInfo = new LineCoverageInfo(false);
			}

			correctLineCoverage(tokenElementInfo, lineCoverageInfo, entities, lineCoverageInfoPresent);

			correctedLineCoverageInfos.add(uniformPaths.get(i), lineCoverageInfo);
		}

		return correctedLineCoverageInfos;
	}

	/**
	 * Loads the coverage infos and combines them per uniform path, ignoring
	 * method-accurate coverage infos.
	 */
	private List<LineCoverageInfo> loadLineCoverageInfos(List<String> uniformPaths,
			CoveragePartitionGroup partitionGroup) throws StorageException {

		// The list is filled with nulls up front so results can be set by position; a path with no
		// usable coverage stays null.
		List<LineCoverageInfo> lineCoverageInfos = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); ++i) {
			lineCoverageInfos.add(null);
		}

		List<String> partitions = partitionGroup.filterPartitions(lineCoverageIndex.getPartitions());
		if (partitions.isEmpty()) {
			return lineCoverageInfos;
		}
		Map<String, Map<String, LineCoverageInfo>> partitionCoverageInfos = lineCoverageIndex
				.getCoverageInfos(partitions, uniformPaths);

		for (String partition : partitions) {
			for (int i = 0; i < uniformPaths.size(); ++i) {
				// This assumes getCoverageInfos returns a map for every requested partition; a
				// missing partition would throw a NullPointerException here.
				LineCoverageInfo partitionCoverage = partitionCoverageInfos.get(partition).get(uniformPaths.get(i));

				// Method-accurate infos are excluded and not merged with the line-level data.
				if (partitionCoverage == null || partitionCoverage.isMethodAccurate()) {
					continue;
				}

				// The first matching partition's info is used directly and later partitions are
				// merged into it with addAll, so the stored object itself is extended.
				if (lineCoverageInfos.get(i) == null) {
					lineCoverageInfos.set(i, partitionCoverage);
				} else {
					lineCoverageInfos.get(i).addAll(partitionCoverage);
				}
			}
		}
		return lineCoverageInfos;
	}

	/**
	 * Corrects the line coverage information to match the filtered coverable
	 * volume and the coverage volume based on the entities.
	 *
	 * <p>
	 * If coverage information is present (i.e.
	 * <code>coverageInfoPresent == true</code>), only coverable lines in
	 * <code>coverageInfo</code> are counted as coverage lines, that is, coverable
	 * lines according to the entity filters of e.g. LanguageEnvironment, etc. are
	 * intersected with coverable lines from the coverage information.
	 * </p>
	 *
	 * <p>
	 * Otherwise, only coverable lines based on the entities are counted as coverage
	 * lines.
	 * </p>
	 *
	 * <p>
	 * The <code>elementInfo</code> is used to determine the language and the
	 * uniform path.
	 * </p>
	 *
	 * @param elementInfo         the token element.
	 * @param coverageInfo        container for the coverage information to be
	 *                            corrected, can be empty or not
	 *                            <code>coverageInfoPresent</code> should indicate
	 *                            which one is the case
	 * @param entities            the shallow entities of this element.
	 * @param coverageInfoPresent flag that indicates whether meaningful coverage
	 *                            information is present.
	 */
	public static void correctLineCoverage(TokenElementInfo elementInfo, LineCoverageInfo coverageInfo,
			List<ShallowEntity> entities, boolean coverageInfoPresent) {
		// Languages without a shallow parser keep their coverage info unchanged, so no coverable
		// lines are set for them.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return;
		}

		Collection<ShallowEntity> coverableEntities = CoverableStatementUtils
				.filterNonCoverableStatements(ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
						EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE)));

		addLanguageDependentStatements(elementInfo, coverageInfo, entities, coverableEntities);

		Set<Integer> coverableLines = CoverableLineUtils
				.determineLinesFromEntities(elementInfo.getLanguage(), coverableEntities);

		if (elementInfo.getLanguage() == ELanguage.CPP) {
			coverableLines = filterCTCSkipLines(coverableLines, entities);
		}

		// If the C++ coverable-volume filter applies, coverable lines are the intersection of
		// entity lines and report lines; otherwise, when report lines are preferred, the report
		// lines replace the entity lines entirely. The intersection mutates the set in place.
		if (coverageInfoPresent
				&& CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
			coverableLines.retainAll(coverageInfo.getAllCoverableLines());
		} else if (coverageInfoPresent
				&& CoverableVolumeUtils.useCoverableLinesFromCoverageReports()) {
			coverableLines = coverageInfo.getAllCoverableLines();
		}

		// Coverage is extended to whole statements before the coverable lines are set, so both are
		// based on the same coverable entities.
		coverageInfo.extendCoverageToStatements(CollectionUtils.map(coverableEntities,
				entity -> new LineBasedRegion(entity.getStartLine(), entity.getEndLine())));
		coverageInfo.setCoverableLines(coverableLines);

	}

	/** Makes sure we compute language specific coverage metric metrics correctly */
	private static void addLanguageDependentStatements(TokenElementInfo elementInfo,
			LineCoverageInfo coverageInfo, List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		switch (elementInfo.getLanguage()) {
		case CPP:
			addCppConstructorsWithInitializerLists(entities, coverableEntities);
			break;
		case PYTHON:
			addCoverablePythonStatements(entities, coverableEntities);
			addPythonMultiLineStatements(entities, coverageInfo);
			break;
		default:
			break;
		}
	}

	/**
	 * Extends the coverage of the first line of a multi-line Python statement to
	 * the other lines of that statement.
	 */
	private static void addPythonMultiLineStatements(List<ShallowEntity> entities, LineCoverageInfo coverageInfo) {
		// The original coverage is copied before the loop, so lines marked during the loop do not
		// act as start lines for later entities.
		Set<Integer> fullyCoveredLines = new HashSet<>(coverageInfo.getFullyCoveredLines());
		Set<Integer> partialCoveredLines = new HashSet<>(coverageInfo.getPartiallyCoveredLines());

		for (ShallowEntity entity : ShallowEntityTraversalUtils.getAllEntities(entities)) {
			if (!entity.isCompleted()) {
				continue;
			}

			List<IToken> startTokens = entity.ownStartTokens();

			if (startTokens.isEmpty()) {
				continue;
			}

			// Token line numbers are zero-based while coverage lines are one-based, hence the +1;
			// a start token on line 4 maps to coverage line 5.
			int startLine = startTokens.get(0).getLineNumber() + 1;
			int endLine = CollectionUtils.getLast(startTokens).getLineNumber() + 1;

			if (fullyCoveredLines.contains(startLine)) {
				// Full coverage is applied up to and including the last start-token line; for
				// tokens spanning lines 5 to 7, lines 5, 6 and 7 are marked.
				for (int i = startLine; i <= endLine; i++) {
					coverageInfo.addLineCoverage(i, ELineCoverage.FULLY_COVERED);
				}
			} else if (partialCoveredLines.contains(startLine)) {
				// Partial coverage stops one line before the last line; for lines 5 to 7, only
				// lines 5 and 6 are marked.
				for (int i = startLine; i <= endLine - 1; i++) {
					coverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
				}
			}
		}
	}

	/**
	 * Not all Python statements that come with a type (class, import, etc) and
	 * are indeed executable count towards the test coverage.
	 * We check the coverage based on the coverage of the associated type,
	 * but compute it based on the line.
	 */
	private static void addCoverablePythonStatements(List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		List<ShallowEntity> metaStatements = ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
				EnumSet.of(EShallowEntityType.META, EShallowEntityType.TYPE));
		// Only META and TYPE entities whose subtype is import, from, decorator or class are
		// treated as coverable; subtype matching is exact and case-sensitive.
		Set<String> coverableSubtypes = Sets.newHashSet("import", "decorator", "from", "class");
		for (ShallowEntity metaStatement : metaStatements) {
			if (coverableSubtypes.contains(metaStatement.getSubtype())) {
				coverableEntities.add(metaStatement);
			}
		}
	}

	/**
	 * A constructor which initializes its member in its declaration is still a
	 * methodDeclaration and the statements won't get added. However, there should
	 * be a preceding ':' token. We filter based on this token.
	 */
	private static void addCppConstructorsWithInitializerLists(List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			if ("constructor".equals(method.getSubtype())) {
				// A constructor counts as coverable only if a colon appears among its own start
				// tokens, which marks an initializer list.
				if (TokenStreamUtils.firstTokenOfType(method.ownStartTokens(), ETokenType.COLON) != -1) {
					coverableEntities.add(method);
				}
			}
		}
	}

	/**
	 * Returns the shallow entities of the given elementInfo. In case the coverable
	 * volume filter for C++ applies to the uniform path, or the program arguments
	 * expect us to use coverable lines from coverage reports, the shallow entities
	 * are obtained by reparsing the tokens of the elementInfo with the C++ parser.
	 */
	static List<ShallowEntity> getShallowEntitiesForLineCoverageCorrection(TokenElementInfo elementInfo) {
		// When either C++ report mode is active, every element is reparsed as C++ regardless of
		// its language; a parser failure is raised as an AssertionError instead of a checked
		// exception.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())
				|| CoverableVolumeUtils.useCoverableLinesFromCoverageReports()) {
			try {
				return ShallowParserFactory.createParser(ELanguage.CPP)
						.parseTopLevel(elementInfo.getTokens());
			} catch (ShallowParserException e) {
				throw new AssertionError(
						"Expecting C++ parser to be present!",
						e);
			}
		}
		return elementInfo.getShallowEntitiesWithoutPreprocessorTokens();
	}

	/** Filters lines in coverableEntities which occur in a CTC++ skip pragma. */
	private static Set<Integer> filterCTCSkipLines(Set<Integer> coverableLines,
			Collection<ShallowEntity> coverableEntities) {
		LineBasedCtcSkipPragmaFilter coverableLinesFilter = new LineBasedCtcSkipPragmaFilter();
		ShallowEntityTraversalUtils.selectEntities(coverableEntities, coverableLinesFilter);

		coverableLines.removeAll(coverableLinesFilter.getLinesInCtcSkip());
		return coverableLines;
	}

	/** Deletes the deleted entries from the specified metrics list. */
	private void removeDeletedMetrics() throws StorageException {
		// Returning early avoids a removal call on the metrics index when nothing was deleted.
		if (contentDelta.getDeletedKeys().isEmpty()) {
			return;
		}

		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), getAllPartitionNames());
	}

	/**
	 * Returns all relevant partition names.
	 */
	private List<String> getAllPartitionNames() {
		List<String> partitionNames = new ArrayList<>();

		partitionNames.add(getCoverablePartitionName());
		for (CoveragePartitionGroup coverageGroup : coveragePartitionGroups) {
			partitionNames.add(coverageGroup.getCoveredPartition());
		}

		return partitionNames;
	}

	/** Stores the given data in the specified metric list. */
	protected void storeData(PairList<String, Double> coverableData, PairList<String, Double> coveredData,
			CoveragePartitionGroup group) throws StorageException {

		// If there is no coverable data, nothing is written, including covered data, and the flag
		// stays unset for the next group.
		if (coverableData.isEmpty()) {
			return;
		}

		// The coverable partition is shared by all groups and written only once per run; later
		// groups write only their covered data.
		if (coverableDataHasBeenStored) {
			metricsIndex.setValues(coveredData, group.getCoveredPartition());
		} else {
			coverableDataHasBeenStored = true;
			metricsIndex.setValues(Arrays.asList(coverableData, coveredData),
					Arrays.asList(getCoverablePartitionName(), group.getCoveredPartition()));
		}
	}

	/** Returns the name for the coverable metric partition. */
	protected abstract String getCoverablePartitionName();

	/** Returns the default name for the covered metric partition if no coverage group is defined. */
	protected abstract String getDefaultCoveredPartitionName();


	protected static class CoveragePartitionGroup {
		private final String coveredPartition;
		private final Pattern pattern;

		/**
		 * @param coveredPartition the name of the covered partition used to write the covered data
		 * @param pattern the pattern used to filter partitions as coverage data
		 */
		public CoveragePartitionGroup(String coveredPartition, String pattern) {
			this.coveredPartition = coveredPartition;
			// Patterns are matched case-insensitively and must match the whole partition name,
			// because matches() is used instead of find().
			this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		}

		public List<String> filterPartitions(List<String> partitions) {
			return CollectionUtils.filter(partitions, p -> pattern.matcher(p).matches());
		}

		public String getCoveredPartition() {
			return coveredPartition;
		}

		public Pattern getPattern() {
			return pattern;
		}
	}
}
