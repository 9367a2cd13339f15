package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.CyclomaticComplexityAnalyzer;
import org.solmerio.engine.index.analysis.FindingsBasedMethodAssessor;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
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
 * SolmeRio structure analysis for the index/findings infrastructure.
 */
@ASolmeRioProcessor
public class StructuringAnalysis extends FindingsSynchronizerBase {

	/** Partition within the {@link MetricsIndex} for raw number of file count */
	public static final String NUMBER_OF_FILES_METRICS_INDEX_PARTITION = "elements";

	/** LOC red threshold. */
	private int locRedThreshold;

	/** LOC yellow threshold. */
	private int locYellowThreshold;

	/** Source LOC red threshold. */
	private int slocRedThreshold;

	/** Source LOC yellow threshold. */
	private int slocYellowThreshold;

	/** Longest statement list red threshold. */
	private int lslRedThreshold;

	/** Longest statement list yellow threshold. */
	private int lslYellowThreshold;

	/** Nesting depth red threshold. */
	private int nestingRedThreshold;

	/** Nesting depth yellow threshold. */
	private int nestingYellowThreshold;

	/** Cyclomatic complexity red threshold. */
	private int complexityRedThreshold;

	/** Cyclomatic complexity yellow threshold. */
	private int complexityYellowThreshold;

	/** Sets the thresholds */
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
		// The values are stored exactly as given. This method does not check that yellow is below
		// red.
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

	/**
	 * These stay false until setLslParameters is called. That parameter is declared with
	 * minOccurrences 1, so it is always supplied.
	 */
	private boolean lslSlocBased = false;
	private boolean lslStatementBased = false;

	/** The current commit */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The metrics index */
	private MetricsIndex metricsIndex;

	/** The previous metrics index */
	private MetricsIndex previousMetricsIndex;

	/** The history index to index development history of code elements */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "The history index.")
	public ElementHistoryIndex elementHistoryIndex;

	/**
	 * Sets the LSL parameters
	 */
	@ASolmeRioParameter(name = "longest-statement-list", minOccurrences = 1, maxOccurrences = 1)
	public void setLslParameters(
			@ASolmeRioAttribute(name = "sloc-based") boolean lslSlocBased,
			@ASolmeRioAttribute(name = "statement-based") boolean lslStatementBased) {
		this.lslSlocBased = lslSlocBased;
		this.lslStatementBased = lslStatementBased;
	}

	/**
	 * Sets the metrics index.
	 */
	@ASolmeRioParameter(name = "metrics", minOccurrences = 1, maxOccurrences = 1)
	public void setMetricsIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The metrics index to synchronize") MetricsIndex metricsIndex, 
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous metrics index") MetricsIndex previousMetricsIndex) {
		// The previous index is only read, by the change metrics computation. The current index is
		// the one the synchronizer writes to.
		this.metricsIndex = metricsIndex;
		this.previousMetricsIndex = previousMetricsIndex;
	}

	/** Lsl assessment only source lines of code */
	@ASolmeRioFieldParameter(parameter = "lsl-assessment-sloc-based", attribute = "value", optional = true)
	public boolean lslAssessmentSlocBased = false;

	/** Nesting assessment only source lines of code */
	@ASolmeRioFieldParameter(parameter = "nesting-assessment-sloc-based", attribute = "value", optional = true)
	public boolean nestingAssessmentSlocBased = false;

	/** Complexity assessment only source lines of code */
	@ASolmeRioFieldParameter(parameter = "complexity-assessment-sloc-based", attribute = "value", optional = true)
	public boolean complexityAssessmentSlocBased = false;

	/** The index for binary content */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index", description = "The binary content index.")
	public BinaryElementIndex binaryElementIndex;

	/** Helper to synchronize the metrics index. */
	private MetricsIndexSynchronizer metricsSynchronizer;

	/** Findings per partition */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	@Override
	public Void process() throws SolmeRioException {
		// The synchronizer is rebuilt on every run from the current content delta. It must exist
		// before the run methods below, because each of them adds its partitions to it.
		metricsSynchronizer = new MetricsIndexSynchronizer(metricsIndex, contentDelta);

		// The three analyses only collect partitions and findings. Nothing is written to the
		// metrics index until the synchronize call further down.
		runFileCountAnalysis();
		runLocAnalysis();
		runShallowParsedAnalysis();

		// Change metrics are computed here, before the collected partitions are synchronized into
		// the metrics index.
		storeChangeMetrics();

		metricsSynchronizer.synchronize();
		// Findings from every analyzer in this run are gathered in one map and synchronized
		// together under a single "structuring" key.
		synchronizeFindings(findings, "structuring");
		return null;
	}

	/**
	 * Analyses and stores the raw number of files per commit.
	 */
	private void runFileCountAnalysis() {
		PairList<String, Serializable> fileCounts = new PairList<>();
		// Each non-architecture path counts 1.0 and each architecture path counts 0.0. Summing the
		// partition therefore gives the file count. For example, three changed source files plus
		// one architecture file sum to 3.0.
		for (String uniformPath : getAddedOrChangedPathsWithoutArchitectures()) {
			fileCounts.add(uniformPath, 1.0);
		}
		addZeroValues(fileCounts, getAddedOrChangedArchitectures());
		metricsSynchronizer.addPartition(NUMBER_OF_FILES_METRICS_INDEX_PARTITION, fileCounts);
	}

	/**
	 * Returns the added or changed paths without architectures
	 */
	private List<String> getAddedOrChangedPathsWithoutArchitectures() {
		return CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> !isArchitecture(uniformPath));
	}

	/**
	 * Returns a list of added or changed architecture paths
	 */
	private List<String> getAddedOrChangedArchitectures() {
		return CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> isArchitecture(uniformPath));
	}

	/**
	 * Executes LOC metrics collection and store.
	 */
	private void runLocAnalysis() throws SolmeRioException {

		// Architecture files are excluded from the LOC and SLOC analyzers. They are handled
		// separately through the unsupported paths below.
		List<TokenElementInfo> elements = contentIndex.getValues(getAddedOrChangedPathsWithoutArchitectures());
		LOCAnalyzer locAnalysis = runStructuringAnalysis(new LOCAnalyzer(getLogger(), binaryElementIndex),
				"file size threshold (lines of code)", locRedThreshold, locYellowThreshold, elements);
		PairList<String, Serializable> loc = locAnalysis.getMetricValues();
		// This selects the same paths as getAddedOrChangedArchitectures: the architecture files
		// among the added or changed paths.
		List<String> unsupportedPaths = CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> isArchitecture(uniformPath));

		metricsSynchronizer.addPartition("loc", loc);
		addZeroValues(loc, unsupportedPaths);
		findings.addAll(locAnalysis.getFindings());

		SLOCAnalyzer slocAnalysis = runStructuringAnalysis(new SLOCAnalyzer(getLogger()),
				"file size threshold (source lines of code)", slocRedThreshold, slocYellowThreshold, elements);
		PairList<String, Serializable> sloc = slocAnalysis.getMetricValues();

		// Architecture paths get an SLOC value of 0.0, so they still appear in the "sloc"
		// partition.
		addZeroValues(sloc, unsupportedPaths);

		metricsSynchronizer.addPartition("sloc", sloc);
		findings.addAll(slocAnalysis.getFindings());
	}

	/**
	 * Returns true for elements ending with ".architecture".
	 */
	private static boolean isArchitecture(String uniformPath) {
		// The suffix check is case-sensitive, and it is the only criterion for treating a path as
		// an architecture.
		return uniformPath.endsWith(".architecture");
	}

	/**
	 * Executes all code metrics analyzers that requires parsed text elements.
	 */
	private void runShallowParsedAnalysis() throws SolmeRioException {

		runStructuringAnalysisWithAssessment(new ShallowParsedStatementNestingDepthAnalyzer(getLogger()),
				"nesting depth threshold", nestingRedThreshold, nestingYellowThreshold, nestingAssessmentSlocBased,
				"nesting", "nesting-method-assessment");

		// Both LSL flags come from the mandatory "longest-statement-list" parameter and are passed
		// straight to the analyzer.
		ShallowParsedLongestStatementListAnalyzer lslAnalyzer = new ShallowParsedLongestStatementListAnalyzer(
				getLogger(), lslSlocBased, lslStatementBased);

		String messageCore = "method length threshold (lines of code)";
		// The finding message follows only the sloc-based flag. The statement-based flag changes
		// how the analyzer measures, not the wording.
		if (lslSlocBased) {
			messageCore = "method length threshold (source lines of code)";
		}
		runStructuringAnalysisWithAssessment(lslAnalyzer, messageCore, lslRedThreshold, lslYellowThreshold,
				lslAssessmentSlocBased, "lsl", "lsl-method-assessment");

		runStructuringAnalysisWithAssessment(new CyclomaticComplexityAnalyzer(getLogger()),
				"cyclomatic complexity threshold", complexityRedThreshold, complexityYellowThreshold,
				complexityAssessmentSlocBased, "complexity", "complexity-method-assessment");
	}

	/**
	 * Compute and store change metrics
	 */
	private void storeChangeMetrics() throws SolmeRioException {
		// The commit, both metrics indexes, the element history and the content delta all have to
		// be set before this runs.
		ChangeMetricsSynchronizer changeMetricsSynchronizer = new ChangeMetricsSynchronizer(commit, metricsIndex,
				previousMetricsIndex, elementHistoryIndex, contentDelta, getLogger());
		changeMetricsSynchronizer.synchronize();
	}

	/**
	 * Performs a structuring analysis
	 * 
	 * @param instance
	 *            analyzer instance to perform the analysis
	 * @param messageCore
	 *            message part of the corresponding finding
	 * @param redThreshold
	 *            red threshold for the corresponding finding
	 * @param yellowThreshold
	 *            yellow threshold for the corresponding finding
	 * @param elements
	 *            files/methods to analyze
	 */
	private static <T extends NumericMetricAnalyzerBase> T runStructuringAnalysis(T instance, String messageCore,
			int redThreshold, int yellowThreshold, Collection<TokenElementInfo> elements) throws SolmeRioException {
		// The red and yellow thresholds are both registered with the same message core before
		// analyze runs. They must be set before analyze, otherwise they would not apply to this
		// run.
		instance.setFindingThreshold(redThreshold, ETrafficLightColor.RED, messageCore);
		instance.setFindingThreshold(yellowThreshold, ETrafficLightColor.YELLOW, messageCore);
		instance.analyze(elements);
		// The analyzer is returned so the caller can read its metric values and findings, which
		// analyze has already populated.
		return instance;
	}

	/** Returns the shallow parseable changed elements */
	private List<TokenElementInfo> getShallowParseableChangedElements() throws StorageException {
		List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		// Only elements whose language the shallow parser supports are analyzed. Every other
		// changed path is filled with defaults by the caller.
		elements = CollectionUtils.filter(elements,
				element -> ShallowParserFactory.supportsLanguage(element.getLanguage()));
		return elements;
	}

	/**
	 * Performs a structuring analysis based on a NumericMetricsAnalyzerBase, and transforms the findings into a second
	 * analysis based on the method assessment
	 * 
	 * @param instance
	 *            analyzer instance to perform the analysis
	 * @param messageCore
	 *            message part of the corresponding finding
	 * @param redThreshold
	 *            red threshold for the corresponding finding
	 * @param yellowThreshold
	 *            yellow threshold for the corresponding finding
	 * @param assessmentSlocBased
	 *            set this true if you want to execute the assessment calculations based on source lines of code
	 * @param metricPartition
	 *            name of the metric partition
	 * @param assessmentPartition
	 *            name of the assessment partition
	 */
	private <T extends NumericMetricAnalyzerBase> void runStructuringAnalysisWithAssessment(T instance,
			String messageCore, int redThreshold, int yellowThreshold, boolean assessmentSlocBased,
			String metricPartition, String assessmentPartition) throws SolmeRioException {

		// The elements are fetched again for each of the three shallow-parsed analyses. The
		// selection also includes architecture paths, as long as their language is supported by
		// the shallow parser.
		List<TokenElementInfo> elements = getShallowParseableChangedElements();
		NumericMetricAnalyzerBase analyzer = runStructuringAnalysis(instance, messageCore, redThreshold,
				yellowThreshold, elements);

		// This local map shadows the field. The field is reached through "this.findings" on the
		// next line.
		ListMap<String, IndexFinding> findings = analyzer.getFindings();
		this.findings.addAll(findings);

		PairList<String, Serializable> metrics = analyzer.getMetricValues();
		// Every added or changed path gets a value in this partition. Paths the analyzer reported
		// nothing for, such as files in languages the shallow parser does not support, get 0.0.
		// For example, with 5 changed paths and 3 reported values, 2 zero entries are added.
		addZeroValues(metrics,
				CollectionUtils.subtract(contentDelta.getAddedOrChangedKeysAsStrings(), metrics.extractFirstList()));
		metricsSynchronizer.addPartition(metricPartition, metrics);

		FindingsBasedMethodAssessor assessor = new FindingsBasedMethodAssessor(assessmentSlocBased, getLogger());
		// The assessor only sees the findings of this one analyzer. Each assessment partition
		// therefore reflects a single metric.
		PairList<String, Serializable> assessmentMetrics = assessor.computeAssessmentMetricValues(elements, findings);
		// Paths without a computed assessment get an empty Assessment rather than 0.0, so every
		// added or changed path has an entry in the assessment partition.
		addEmptyAssessments(assessmentMetrics, CollectionUtils.subtract(contentDelta.getAddedOrChangedKeysAsStrings(),
				assessmentMetrics.extractFirstList()));
		metricsSynchronizer.addPartition(assessmentPartition, assessmentMetrics);
	}

	/** Takes the provided collection of uniform paths and stores empty assessment metrics for them. */
	private static void addEmptyAssessments(PairList<String, Serializable> metricValues,
			Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			// Each path gets its own new Assessment instance.
			metricValues.add(uniformPath, new Assessment());
		}
	}

	/** Takes the provided collection of uniform paths and stores zero metrics for them. */
	private static void addZeroValues(PairList<String, Serializable> metricValues, Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			// A value of 0.0 marks a path as present but not measured. The file count relies on
			// this, because summing the counts leaves such paths out.
			metricValues.add(uniformPath, 0.0);
		}
	}

}
