/*
 * Updates stored method taint graphs for one content delta. It drops graphs for deleted paths and
 * clears this processor's findings partition for deleted and changed paths. It then builds control
 * flow graphs for the added or changed elements and runs one taint graph generation analysis per
 * graph. An element's graphs are written only when their dataflow differs from the stored ones.
 * Graphs rejected as too complex, or whose analysis aborts, add findings to the shared findings
 * map, which is written in one call at the end. The content index and its delta must be set before
 * process runs.
 */
package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.CfgConstructorResult;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Generates the taint graphs of the methods of the changed files. */
@ASolmeRioProcessor(description = "Generates the method taint graphs.")
public class MethodTaintGraphGenerationAnalysisRunner extends SolmeRioProcessorBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the findings partition
	 */
	public static final String FINDINGS_PARTITION = "FailedMethodTaintGraphGenerationFindings";

	/**
	 * Findings gathered by createFinding during process, keyed by uniform path; the whole map is
	 * handed to the findings index once, after every element is analyzed.
	 */
	private final Map<String, ArrayList<IndexFinding>> findings = new HashMap<>();

	/**
	 * Parameter name for the options to operate the taint analysis
	 */
	public static final String TAINT_ANALYSIS_OPTIONS_PARAMETER = "taint-analysis-option";

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	@ASolmeRioFieldParameter(parameter = MethodTaintGraphBarrierIndex.INDEX_NAME, attribute = "rw-index", description = "The barrier modified after each generation.")
	public MethodTaintGraphBarrierIndex barrierIndex;

	@ASolmeRioFieldParameter(parameter = MethodTaintGraphIndex.INDEX_NAME, attribute = "rw-index", description = "The method taint graphs.")
	public MethodTaintGraphIndex methodTaintGraphIndex;

	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index.")
	public FindingsIndex findingsIndex;

	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema index.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * Raw option names from addOption; each CFG analysis converts them to ETaintAnalysisOptions
	 * values through EnumUtils.valuesOf.
	 */
	private final Set<String> options = new HashSet<>();

	/**
	 * Its deleted keys decide what is removed, and its added or changed keys decide which elements
	 * are reanalyzed.
	 */
	private KeyDelta contentDelta;

	private TokenElementIndex contentIndex;

	/** Adds an option of the taint analysis (a name of {@link ETaintAnalysisOptions}). */
	@ASolmeRioParameter(name = TAINT_ANALYSIS_OPTIONS_PARAMETER, minOccurrences = 0, maxOccurrences = -1, description = "An option of the taint analysis.")
	public void addOption(@ASolmeRioAttribute(name = "values", description = "The option name.") String option) {
		// The set collapses repeated option names, so giving an option twice has the same effect
		// as giving it once.
		options.add(option);
	}

	/** Sets the content index and its delta. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index.")
	public void setContentIndex(@ASolmeRioAttribute(name = "r-index", description = "The content index.") TokenElementIndex contentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta contentDelta) {
		this.contentIndex = contentIndex;
		this.contentDelta = contentDelta;
	}

	@Override
	public Void process() throws StorageException {
		try {
			// Deleted files lose their stored taint graphs; changed files keep theirs until
			// analyzeElement decides whether to overwrite them.
			methodTaintGraphIndex.removeForUniformPaths(contentDelta.getDeletedKeysAsStrings());

			findingsIndex.removeFindings(FINDINGS_PARTITION, contentDelta.getDeletedKeysAsStrings());
			// Changed paths are cleared as well, because their findings are rebuilt from scratch
			// by this run and set again at the end.
			findingsIndex.removeFindings(FINDINGS_PARTITION, contentDelta.getAddedOrChangedKeysAsStrings());

			CFGConstructor cfgConstructor = new CFGConstructor(
					new DataflowConfigurationParameters(), getLogger());

			List<TokenElementInfo> updatedValues = contentIndex
					.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
			// The class definitions from other files must be handed over before compute, so the
			// constructor can see the declared method parameters when it builds graphs for
			// implementations.
			cfgConstructor.setOtherFileEntities(collectDefinitionsOfClassesDefinedElsewhere(updatedValues));

			// Results are keyed by uniform path; an element without an entry gets null, which
			// analyzeElement treats as having no graphs.
			Map<String, CfgConstructorResult> cfgConstructorResults = cfgConstructor.compute(updatedValues);

			// compute taint graphs
			for (TokenElementInfo element : updatedValues) {
				analyzeElement(element, cfgConstructorResults.get(element.getUniformPath()));
			}

			// The barrier is modified only after every changed element has been processed.
			barrierIndex.modifyIndex(commit);

			// Set new findings
			findingsIndex.setFindings(FINDINGS_PARTITION, new PairList<>(findings), findingsSchemaIndex.getFindingsSchema());

		} catch (SolmeRioException e) {
			// Only SolmeRioException is caught here, so if one is thrown, the barrier and the new
			// findings are not written; a StorageException still propagates to the caller.
			LOGGER.error(e.toString(), e);
		}
		return null;
	}

	/**
	 * Returns the class definitions, in the project's ABAP files, of the classes that the given elements implement
	 * without defining them (e.g. local classes defined in another include): they declare the parameters of the
	 * implemented methods.
	 */
	private List<ShallowEntity> collectDefinitionsOfClassesDefinedElsewhere(List<TokenElementInfo> elements)
			throws StorageException {
		// Example: an ABAP element implementing lcl_a and lcl_b but defining only lcl_a
		// contributes lcl_b. Names are compared in lower case.
		Set<String> classes = new HashSet<>();
		for (TokenElementInfo element : elements) {
			if (element.getLanguage() == ELanguage.ABAP) {
				Set<String> implemented = getNames(listClasses(element, "class implementation"));
				implemented.removeAll(getNames(listClasses(element, "class definition")));
				classes.addAll(implemented);
			}
		}
		List<ShallowEntity> definitions = new ArrayList<>();
		// Returning early skips the scan over every ABAP file in the content index when nothing is
		// implemented without a local definition.
		if (classes.isEmpty()) {
			return definitions;
		}
		// Every ABAP source key in the content index is searched, not only the changed ones,
		// because the definition may sit in an unchanged file.
		for (TokenElementInfo file : contentIndex.getValues(CollectionUtils.filter(contentIndex.getAllKeys(),
				path -> path.endsWith(AbapUtils.ABAP_SOURCE_FILE_SUFFIX)))) {
			definitions.addAll(CollectionUtils.filter(listClasses(file, "class definition"),
					definition -> classes.contains(definition.getName().toLowerCase())));
		}
		return definitions;
	}

	/** Returns the class entities of the element with the given subtype (class definition or implementation). */
	private static List<ShallowEntity> listClasses(TokenElementInfo element, String subtype) {
		// Matching is by exact subtype string among entities of type TYPE, including those found
		// with preprocessor tokens.
		return CollectionUtils.filter(ShallowEntityTraversalUtils.listEntitiesOfType(
				element.getShallowEntitiesWithPreprocessorTokens(), EShallowEntityType.TYPE),
				entity -> subtype.equals(entity.getSubtype()));
	}

	/** Returns the names (lower case) of the entities. */
	private static Set<String> getNames(List<ShallowEntity> entities) {
		// Lower-casing makes the comparison with implementation names case-insensitive.
		return new HashSet<>(CollectionUtils.map(entities, entity -> entity.getName().toLowerCase()));
	}

	private void analyzeElement(TokenElementInfo element,
								CfgConstructorResult cfgConstructorResult) throws StorageException {
		// Elements in languages without dataflow heuristics are skipped, and their stored graphs
		// are neither replaced nor removed.
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		// The debug map is static, so it is cleared per element to keep iteration counts from one
		// file out of the next.
		MethodTaintGraphGenerationAnalysis.debugAnalysisIterationPerMethod.clear();

		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			LOGGER.debug("Creating TaintGraphs for element " + element.getUniformPath());
		}

		// With no graphs, the element is only logged, and the graphs stored for it stay as they
		// were.
		if ((cfgConstructorResult == null) || (cfgConstructorResult.getGraphs() == null)) {

			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				LOGGER.warn("Did not find any control flow graphs on element " + element.getUniformPath()
						+ ". Ignoring this element completely.");
			}
		} else {

			List<ControlFlowGraph> cfgs = cfgConstructorResult.getGraphs();

			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				LOGGER.debug("Got " + cfgs.size() + " CFGs for element " + element.getUniformPath());
			}

			// The offset transformer and the line converter are built once per element and reused
			// by every finding created for its CFGs.
			StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(
					element.getFilterDeletions());

			LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(
					element.getText());

			// One cache per element, shared by the analyses of all its CFGs so that results
			// computed for one graph can be reused by another.
			Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache = new HashMap<>();

			// CFG Analysis
			List<MethodTaintGraph> createdGraphs = new ArrayList<>();
			// A CFG that is too complex, or whose analysis throws or yields no graph, adds nothing
			// to createdGraphs.
			for (ControlFlowGraph cfg : cfgs) {
				analyzeControlFlowGraph(element, cfg, cfgConstructorResult,
						offsetTransformer, rawLineOffsetConverter, cfgResultCache)
						.ifPresent(createdGraphs::add);
			}

			// store only if the dataflow changed
			if (!allSameDataflow(methodTaintGraphIndex.getMethodTaintGraphs(element.getUniformPath()), createdGraphs)) {
				// Writing is skipped when the new graphs match the stored ones, so unchanged
				// dataflow leaves the index untouched.
				methodTaintGraphIndex
						.setMethodTaintGraphs(element.getUniformPath(), createdGraphs);
			}
		}
	}

	/**
	 * True only when both hold the same number of graphs and each new graph has a stored graph
	 * with its method identifier and the same dataflow. Example: stored {m1, m2} against new [m1,
	 * m3] has equal sizes but fails on m3.
	 */
	private static boolean allSameDataflow(Map<String, MethodTaintGraph> graphs1, List<MethodTaintGraph> graphs2) {
		if (graphs2.size() != graphs1.size()) {
			return false;
		}

		for (MethodTaintGraph graph : graphs2) {
			MethodTaintGraph otherGraph = graphs1.get(graph.getMethodIdentifier());
			if (otherGraph == null || !otherGraph.containsSameDataflowAs(graph)) {
				return false;
			}
		}
		return true;
	}

	private Optional<MethodTaintGraph> analyzeControlFlowGraph(
			TokenElementInfo element, ControlFlowGraph cfg, CfgConstructorResult cfgConstructorResult,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter,
			Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache) {

		// The message is built before the try, so the Error handler can log it without further
		// work.
		String memoryErrorMessage = "Taint propagation analysis failed badly in element " + element.getUniformPath() +
				", method " + cfg.getMethodName();

		try {
			// The complexity check runs before any analysis; a rejected CFG yields a finding and
			// no graph.
			Optional<String> message = CfgComplexityFilter.getMessageIfTooComplex(cfg);
			if (message.isPresent()) {
				LOGGER.warn("ignoring CFG for " + cfg.getMethodName() + " since it is too complex. " +
						message.get());
				createFinding(element, cfg, message.get(), offsetTransformer, rawLineOffsetConverter);
				return Optional.empty();
			}

			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				LOGGER.debug("Creating MethodTaintGraph for method " + cfg.getMethodName());
			}

			// Each CFG gets a fresh analysis that still receives all the element's graphs and the
			// shared per-element cache.
			MethodTaintGraphGenerationAnalysis analysis =
					new MethodTaintGraphGenerationAnalysis(
							commit.getTimestamp(),
							EnumUtils.valuesOf(ETaintAnalysisOptions.class, options),
							cfgConstructorResult.getGraphs(),
							cfgResultCache);

			// The third argument is passed as null.
			analysis.analyze(element, cfg, null, getLogger(),
					cfgConstructorResult.getEntities());
			// An abort message becomes a finding, but whatever graph the analysis produced is
			// still returned below.
			analysis.analysisAbortMessage
					.ifPresent(abortMessage -> createFinding(element, cfg, abortMessage, offsetTransformer, rawLineOffsetConverter));

			return analysis.getResultingTaintGraph();
		} catch (Exception e) {
			LOGGER.error("Taint propagation analysis failed badly in element " + element.getUniformPath() +
					", method " + cfg.getMethodName(), e);
			return Optional.empty();
		} catch (OutOfMemoryError | StackOverflowError e) {
			LOGGER.error(memoryErrorMessage, e);
			throw e;
		}
	}

	private void createFinding(TokenElementInfo element, ControlFlowGraph cfg, String message,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

		ElementLocation location;
		// A synthetic or token-less root has no source range, so the finding is placed on the
		// whole element, with its path given as both location arguments.
		if (cfg.getRoot().isSynthetic() || cfg.getRoot().getTokens().isEmpty()) {
			location = new ElementLocation(element.getUniformPath(), element.getUniformPath());
		} else {
			location = TaintAnalysisUtils.createLocationForTokens(cfg.getRoot().getTokens(),
					element, offsetTransformer, rawLineOffsetConverter);
		}

		IndexFinding finding = new IndexFinding(
				"Taint Graph Generation", "Dataflow",
				message,
				location);
		// putIfAbsent keeps an existing list, so several findings for one path accumulate rather
		// than replace each other.
		findings.putIfAbsent(element.getUniformPath(), new ArrayList<>());
		findings.get(element.getUniformPath())
				.add(finding);
	}

}
