package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.CyclomaticComplexityAnalyzer;
import org.solmerio.engine.index.analysis.FindingsBasedMethodAssessor;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.ChangeMetricsSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndexSynchronizer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analyzes resources according to structuring guidelines and provides findings.
 */
@ASolmeRioProcessor
public class StructuringAnalysis extends ContentIndexInputProcessorBase {

	/** Factory method for parameter. */
	@ASolmeRioParameter(name = "thresholds", minOccurrences = 1, maxOccurrences = 1)
	public void setThresholds(
			@ASolmeRioAttribute(name = "loc-red") int locRedThreshold,

			@ASolmeRioAttribute(name = "loc-yellow") int locYellowThreshold,

			@ASolmeRioAttribute(name = "sloc-red") int slocRedThreshold,

			@ASolmeRioAttribute(name = "sloc-yellow") int slocYellowThreshold,

			@ASolmeRioAttribute(name = "lsl-red") int lslRedThreshold,

			@ASolmeRioAttribute(name = "lsl-yellow") int lslYellowThreshold,

			@ASolmeRioAttribute(name = "nesting-red") int nestingRedThreshold,

			@ASolmeRioAttribute(name = "nesting-yellow") int nestingYellowThreshold,

			@ASolmeRioAttribute(name = "complexity-red") int complexityRedThreshold,

			@ASolmeRioAttribute(name = "complexity-yellow") int complexityYellowThreshold) {

		this.locRedThreshold = locRedThreshold;
		this.locYellowThreshold = locYellowThreshold;
		this.slocRedThreshold = slocRedThreshold;
		this.slocYellowThreshold = slocYellowThreshold;
		this.lslRedThreshold = lslRedThreshold;
		this.lslYellowThreshold = lslYellowThreshold;
		this.nestingRedThreshold = nestingRedThreshold;
		this.nestingYellowThreshold = nestingYellowThreshold;
		this.complexityRedThreshold = complexityRedThreshold;
		this.complexityYellowThreshold = complexityYellowThreshold;

	}

	/** Factory method for parameter. */
	@ASolmeRioParameter(name = "longest-statement-list", minOccurrences = 1, maxOccurrences = 1)
	public void setLslParameters(
			@ASolmeRioAttribute(name = "sloc-based") boolean lslSlocBased,

			@ASolmeRioAttribute(name = "statement-based") boolean lslStatementBased) {

		this.lslSlocBased = lslSlocBased;
		this.lslStatementBased = lslStatementBased;

	}

	/**
	 * setMetricsIndex for the current and previous revision.
	 * 
	 * @param metricsIndex
	 *            from current revision
	 * @param previousMetricsIndex
	 *            from previous revision
	 */
	@ASolmeRioParameter(name = "metrics", minOccurrences = 1, maxOccurrences = 1)
	public void setMetricsIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The metrics index to synchronize") MetricsIndex metricsIndex,

			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous metrics index") MetricsIndex previousMetricsIndex) {

		this.metricsIndex = metricsIndex;
		this.previousMetricsIndex = previousMetricsIndex;
	}

	@ASolmeRioFieldParameter(parameter = "lsl-assessment-sloc-based", attribute = "value", optional = true)
	public boolean lslAssessmentSlocBased = false;

	@ASolmeRioFieldParameter(parameter = "nesting-assessment-sloc-based", attribute = "value", optional = true)
	public boolean nestingAssessmentSlocBased = false;

	@ASolmeRioFieldParameter(parameter = "complexity-assessment-sloc-based", attribute = "value", optional = true)
	public boolean complexityAssessmentSlocBased = false;

	/** Helper to synchronize metrics. */
	private MetricsIndexSynchronizer metricsSynchronizer;

	/** Findings collected by all analyses, keyed by uniform path. */
	final private ListMap<String, IndexFinding> findings = new ListMap<>();

	/** read by injection for change metrics */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Injected metrics index for the current revision as {@link MetricsIndex}. */
	private MetricsIndex metricsIndex;

	/**
	 * Injected metrics index for the previous revision as
	 * {@link MetricsIndex}.
	 */
	private MetricsIndex previousMetricsIndex;

	/** read by injection for change metrics */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "The history index.")
	public ElementHistoryIndex elementHistoryIndex;

	/** Read by injection */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** Read by injection */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** Red threshold for lines of code* */
	private int locRedThreshold;

	/** Yellow threshold for lines of code* */
	private int locYellowThreshold;

	/** Red threshold for source lines of code* */
	private int slocRedThreshold;

	/** Yellow threshold for source lines of code* */
	private int slocYellowThreshold;

	/** Red threshold for LSL, either computed based on LOC or SLOC* */
	private int lslRedThreshold;

	/** Yellow threshold for LSL, either computed based on LOC or SLOC* */
	private int lslYellowThreshold;

	/** Red threshold for nesting depth* */
	private int nestingRedThreshold;

	/** Yellow threshold for nesting depth* */
	private int nestingYellowThreshold;

	/** Red threshold for cyclomatic complexity* */
	private int complexityRedThreshold;

	/** Yellow threshold for cyclomatic complexity* */
	private int complexityYellowThreshold;

	/**
	 * Flag indicating if Longest Statement List should be computed based on SLOC
	 * or LOC
	 */
	private boolean lslSlocBased = false;

	/**
	 * Flag indicating if Longest Statement List should be evaluated statement
	 * based
	 */
	private boolean lslStatementBased = false;

	@Override
	public Void process() throws SolmeRioException {
		// The synchronizer is created per run from the current content delta, and all partitions
		// below are added to it before the single synchronize call.
		metricsSynchronizer = new MetricsIndexSynchronizer(metricsIndex, contentDelta);

		runElementCountAnalysis();
		runLocAnalysis();
		runShallowParsedAnalysis();
		// Change metrics are stored before the metrics synchronizer writes, and they use the
		// current and previous metrics indexes directly.
		storeChangeMetrics();

		metricsSynchronizer.synchronize();

		// Findings are written only after all analyses have filled the findings map.
		synchonizeFindings();
		return null;
	}

	/** Records an element count of one for each added or changed element. */
	private void runElementCountAnalysis() {
		PairList<String, Serializable> elementCounts = new PairList<>();
		// Each added or changed path gets the value 1.0, so summing this partition counts
		// elements.
		for (String uniformPath : contentDelta.getAddedOrChangedKeysAsStrings()) {
			elementCounts.add(uniformPath, 1.0);
		}

		metricsSynchronizer.addPartition("elements", elementCounts);
	}

	/**
	 * Runs the loc and sloc analysis on all changed elements and sets the
	 * resulting metrics.
	 */
	private void runLocAnalysis() throws SolmeRioException {
		// Paths ending in ".architecture" are excluded from LOC and SLOC analysis and receive zero
		// values instead.
		List<TokenElementInfo> elements = contentIndex.getValues(CollectionUtils.filter(
				contentDelta.getAddedOrChangedKeysAsStrings(), (String uniformPath) -> !uniformPath
						.endsWith(".architecture")));

		LOCAnalyzer locAnalysis = runStructuringAnalysis(new LOCAnalyzer(getLogger()),
				"file size threshold (lines of code)", locRedThreshold, locYellowThreshold, elements);
		PairList<String, Serializable> loc = locAnalysis.getMetricValues();

		List<String> unsupportedPaths = CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				(String uniformPath) -> uniformPath.endsWith(".architecture"));

		metricsSynchronizer.addPartition("loc", loc);
		// The zero rows are added after the partition is registered, so whether they reach the loc
		// partition depends on the PairList being held by reference.
		addZeroValues(loc, unsupportedPaths);

		findings.addAll(locAnalysis.getFindings());

		SLOCAnalyzer slocAnalysis = runStructuringAnalysis(new SLOCAnalyzer(getLogger()),
				"file size threshold (source lines of code)", slocRedThreshold, slocYellowThreshold, elements);

		PairList<String, Serializable> sloc = slocAnalysis.getMetricValues();

		// we also need a row for the unsupported loc, as this avoids them being
		// deleted.
		addZeroValues(sloc, unsupportedPaths);

		metricsSynchronizer.addPartition("sloc", sloc);
		findings.addAll(slocAnalysis.getFindings());
	}

	/**
	 * Runs the analysis that require the source to be shallow parsed and sets the
	 * resulting metrics.
	 */
	private void runShallowParsedAnalysis() throws SolmeRioException {
		String nestingMessage = "nesting depth threshold";
		runStructuringAnalysisWithAssessment(new ShallowParsedStatementNestingDepthAnalyzer(getLogger()),
				nestingMessage, nestingRedThreshold, nestingYellowThreshold, nestingAssessmentSlocBased,
				"nesting", "nesting-method-assessment");

		ShallowParsedLongestStatementListAnalyzer lslAnalyzer = new ShallowParsedLongestStatementListAnalyzer(
				getLogger(), lslSlocBased, lslStatementBased);

		String messageCore = "method length threshold (lines of code)";
		// The message has to match the LSL counting mode chosen by lslSlocBased.
		if (lslSlocBased) {
			messageCore = "method length threshold (source lines of code)";
		}

		runStructuringAnalysisWithAssessment(lslAnalyzer, messageCore, lslRedThreshold, lslYellowThreshold,
				lslAssessmentSlocBased, "lsl", "lsl-method-assessment");

		String complexityMessage = "cyclomatic complexity threshold";
		runStructuringAnalysisWithAssessment(new CyclomaticComplexityAnalyzer(getLogger()), complexityMessage,
				complexityRedThreshold, complexityYellowThreshold, complexityAssessmentSlocBased, "complexity",
				"complexity-method-assessment");
	}

	/** Computes and stores the change metrics. */
	private void storeChangeMetrics() throws SolmeRioException {
		ChangeMetricsSynchronizer changeMetricsSynchronizer = new ChangeMetricsSynchronizer(
				commit, metricsIndex, previousMetricsIndex, elementHistoryIndex, contentDelta, getLogger());
		changeMetricsSynchronizer.synchronize();
	}

	/**
	 * Synchronize the internal findings list to the {@link FindingsIndex}.
	 */
	private void synchonizeFindings() throws SolmeRioException {
		String findingIndexPartition = "structuring";
		// Deleted paths lose their structuring findings; added or changed paths are overwritten
		// below.
		findingsIndex.removeFindings(findingIndexPartition, contentDelta.getDeletedKeysAsStrings());

		PairList<String, ArrayList<IndexFinding>> findingValues = new PairList<>();
		for (String uniformPath : contentDelta.getAddedOrChangedKeysAsStrings()) {
			// Every added or changed path gets an entry, possibly empty, so that stale findings
			// from earlier revisions are replaced.
			findingValues.add(uniformPath, new ArrayList<>(findings.getCollectionOrEmpty(uniformPath)));
		}

		findingsIndex.setFindings(findingIndexPartition, findingValues, schemaIndex.getFindingsSchema());
	}

	/**
	 * runs the specific analysis with the given settings and returns the
	 * analyzer.
	 */
	private static <T extends NumericMetricAnalyzerBase> T runStructuringAnalysis(T instance,
			String messageCore, int redThreshold, int yellowThreshold,
			Collection<TokenElementInfo> elements) throws SolmeRioException {

		// Both red and yellow thresholds share one message core; the analyzer decides which color
		// applies to a value.
		instance.setFindingThreshold(redThreshold, ETrafficLightColor.RED, messageCore);
		instance.setFindingThreshold(yellowThreshold, ETrafficLightColor.YELLOW, messageCore);

		instance.analyze(elements);
		return instance;
	}

	/**
	 * Returns all {@link TokenElementInfo}s for the changed elements that have
	 * a ShallowParser.
	 * */
	private List<TokenElementInfo> getShallowParseableChangedElements() throws StorageException {
		List<TokenElementInfo> elements = contentIndex
				.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		elements = CollectionUtils.filter(elements, (TokenElementInfo element) -> {
			return ShallowParserFactory.supportsLanguage(element.getLanguage());
		});
		return elements;
	}

	/**
	 * Runs the given analysis on all shallow parseable changed elements and stores
	 * the resulting findings, metrics and method assessments.
	 */
	private <T extends NumericMetricAnalyzerBase> void runStructuringAnalysisWithAssessment(T instance, String messageCore,
			int redThreshold, int yellowThreshold, boolean assessmentSlocBased, String metricPartition,
			String assessmentPartition) throws SolmeRioException {

		// The element list is re-read from the content index for each of the three shallow-parsed
		// analyses.
		List<TokenElementInfo> elements = getShallowParseableChangedElements();

		NumericMetricAnalyzerBase analyzer = runStructuringAnalysis(instance, messageCore, redThreshold,
				yellowThreshold, elements);
		ListMap<String, IndexFinding> findings = analyzer.getFindings();
		this.findings.addAll(findings);

		PairList<String, Serializable> metrics = analyzer.getMetricValues();
		// Changed elements without a shallow parser, or without a value, get zero so that every
		// changed path has a row in the partition.
		addZeroValues(metrics,
				CollectionUtils.subtract(contentDelta.getAddedOrChangedKeysAsStrings(), metrics.extractFirstList()));
		metricsSynchronizer.addPartition(metricPartition, metrics);

		FindingsBasedMethodAssessor assessor = new FindingsBasedMethodAssessor(assessmentSlocBased, getLogger());
		// Assessments are computed only from this analysis's findings, not from all collected
		// findings.
		PairList<String, Serializable> assessmentMetrics = assessor.computeAssessmentMetricValues(elements, findings);
		// Paths without a computed assessment get an empty Assessment so that each changed path
		// still has a row.
		addEmptyAssessments(assessmentMetrics, CollectionUtils.subtract(
				contentDelta.getAddedOrChangedKeysAsStrings(), assessmentMetrics.extractFirstList()));
		metricsSynchronizer.addPartition(assessmentPartition, assessmentMetrics);

	}

	/**
	 * Adds empty {@link Assessment}s to the metric values.
	 */
	private static void addEmptyAssessments(PairList<String, Serializable> metricValues,
			Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			metricValues.add(uniformPath, new Assessment());
		}
	}

	/**
	 * Adds values of zero to the given pairlist.
	 */
	private static void addZeroValues(PairList<String, Serializable> metricValues,
			Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			metricValues.add(uniformPath, 0.0);
		}
	}
}
