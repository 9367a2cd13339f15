package com.melnevo.index.dataflow;

import com.melnevo.index.configuration.DataflowAnalysisTransformationPatterns;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.IDataFlowHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.CppDataFlowHeuristic;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenStreamTransformationPattern;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Controls the creation of {@link ControlFlowGraph ControlFlowGraphs}. */
public class CFGConstructor {

	/**
	 * Directives starting with these prefixes are the only ones kept; all other directives are
	 * removed before parsing.
	 */
	private static final String[] PREPROCESSOR_CONDITION_PREFIXES = { "#if", "#else", "#endif" };

	private static final Logger LOGGER = LogManager.getLogger();

	private final List<TokenStreamTransformationPattern> tokenTransformations;

	/** Constructor. */
	public CFGConstructor(List<TokenStreamTransformationPattern> tokenTransformations) throws SolmeRioException {
		// The list is stored as given; only entries matching an element's language are applied.
		this.tokenTransformations = tokenTransformations;
	}

	/**
	 * Creates control flow graphs for an element.
	 *
	 * @return a list of analyzed and parsed entities and a list of the
	 * according control flow graphs. Null if no CFG could be created.
	 */
	public CfgConstructorResult computeCfgForElement(TokenElementInfo element) throws SolmeRioException {
		// Check if a shallow parser and a data flow heuristic exist
		// for the element language, if not abort the building
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())
				|| !DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			// Null, not an empty result, signals an unsupported language, so callers must check
			// for it.
			return null;
		}
		List<ShallowEntity> entities;
		// Only these languages are reparsed with local preprocessing; others reuse the entities
		// already parsed with preprocessor tokens.
		if (EnumSet.of(ELanguage.CS, ELanguage.ABAP, ELanguage.JAVA).contains(element.getLanguage())) {
			entities = parseWithOwnPreprocessing(element, tokenTransformations);
		} else {
			entities = element.getShallowEntitiesWithPreprocessorTokens();
		}
		List<ControlFlowGraph> graphs = getControlFlowGraphs(element.getLanguage(), element.getUniformPath(), entities,
				false);
		return new CfgConstructorResult(entities, graphs);
	}

	/**
	 * Some languages like CS have conditional preprocessor tokens. That is, tokens
	 * within an entity may have different meanings based on values in the header or
	 * surrounding conditional preprocessor tokens. Such preprocessor-tokens may not
	 * be included in entities (e.g. #if blocks spanning parts of a body but having
	 * matching #if and #endif lines). Therefore this file is preprocessed here:
	 * non-conditional directives are dropped, transformation patterns are applied and
	 * the local preprocessor is run before parsing.
	 */
	private static List<ShallowEntity> parseWithOwnPreprocessing(TokenElementInfo element,
			List<TokenStreamTransformationPattern> tokenTransformations) throws SolmeRioException {
		List<IToken> tokens = element.getTokens();
		List<IToken> filteredTokens = new ArrayList<>();
		for (IToken token : tokens) {
			// Conditional directives are kept so that the executable filter can later detect and
			// skip methods containing them.
			if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE && !isPreprocessorConditionToken(token)) {
				continue;
			}
			filteredTokens.add(token);
		}
		List<TokenStreamTransformationPattern> filteredTokenTransformations = new ArrayList<>();
		// Default patterns are added first, then user patterns for the same language, so user
		// patterns run on already transformed tokens.
		filteredTokenTransformations
				.addAll(DataflowAnalysisTransformationPatterns.getDefaultTransformationPatterns(element.getLanguage()));
		filteredTokenTransformations.addAll(CollectionUtils.filter(tokenTransformations,
				transformation -> transformation.getLanguage() == element.getLanguage()));
		filteredTokens = TokenStreamTransformationPattern.applyPatterns(filteredTokens, filteredTokenTransformations);

		try {
			// Languages without a local preprocessor skip this step and parse the transformed
			// tokens directly.
			Optional<IPreprocessor> preprocessor = PreprocessorFactory.createLocalPreprocessor(element.getLanguage());
			if (preprocessor.isPresent()) {
				filteredTokens = preprocessor.get().preprocess(element.getUniformPath(), filteredTokens);
			}
			return ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(filteredTokens);
		} catch (ShallowParserException e) {
			throw new SolmeRioException("Shallow parsing element " + element.getUniformPath() + " failed", e);
		}
	}

	/**
	 * Creates all {@link ControlFlowGraph ControlFlowGraphs} of a certain path's
	 * resource.
	 *
	 * @param language                            The element's language. Needed
	 *                                            to
	 *                                            extract the correct
	 *                                            {@link IDataFlowHeuristic}.
	 * @param uniformPath                         The uniform path of the element
	 *                                            under investigation.
	 * @param includeCppLambdasNotNestedInMethods Whether to include C++ lambdas
	 * @return A list of flow graphs for any encountered executable. Top-level
	 * code if any, will create a flow graph marked
	 * isInitializerCode()==true which will be the first
	 * graph in the result.
	 */
	public static List<ControlFlowGraph> getControlFlowGraphs(ELanguage language, String uniformPath,
															  List<ShallowEntity> entities, boolean includeCppLambdasNotNestedInMethods) throws SolmeRioException {

		IDataFlowHeuristic heuristic = DataFlowHeuristicFactory.createDataFlowHeuristic(language);
		Set<VariableWrite> fileScopeVariables = new HashSet<>();

		// Executables come as name and entity list pairs; order here determines graph order except
		// for initializer code.
		PairList<String, List<ShallowEntity>> executables = heuristic.extractExecutables(uniformPath, entities);

		// C/C++ allow lambda expressions outside methods; on request these are
		// extracted separately and added as additional executables.
		if (includeCppLambdasNotNestedInMethods && heuristic instanceof CppDataFlowHeuristic) {
			executables.addAll(CppDataFlowHeuristic.extractLambdasNotNestedInMethods(entities));
		}

		// Filtering runs after lambda extraction so extracted lambdas are checked too.
		executables = filterValidExecutables(executables, uniformPath);

		List<ControlFlowGraph> graphs = new ArrayList<>();
		for (int i = 0; i < executables.size(); i++) {
			String executableName = executables.getFirst(i);
			List<ShallowEntity> executableEntities = executables.getSecond(i);

			Optional<ControlFlowGraph> graph = createGraph(language, uniformPath, entities, heuristic, fileScopeVariables,
					executableEntities, executableName);

			if (graph.isPresent()) {
				// A graph that shares nodes with its nested lambda graphs is dropped entirely, and
				// its global variables are not recorded.
				if (graphSharesNodesWithNestedOrLamdaGraphs(graph.get())) {
					LOGGER.error("Control flow graph creation failed for method {} in {}:{}. CFG is linked to inner CFGs. Skipping this method.",
							executableName, uniformPath, executableEntities.getFirst().getStartLine());
					continue;
				}

				// Globals defined by earlier graphs become file-scope variables for later graphs,
				// so the processing order affects the analysis.
				fileScopeVariables.addAll(graph.get().getDefinedGlobalVariables());
				insertCfgIntoGraphs(graphs, graph.get());
			}
		}
		return graphs;
	}

	/**
	 * Returns true if a node of the given CFG or of one of its (transitively)
	 * contained lambda CFGs belongs to more than one of these graphs.
	 */
	private static boolean graphSharesNodesWithNestedOrLamdaGraphs(ControlFlowGraph outerGraph) {
		Map<ControlFlowNode, ControlFlowGraph> nodeToGraphMap = new HashMap<>();
		Deque<ControlFlowGraph> cfgsToProcess = new ArrayDeque<>(List.of(outerGraph));
		Set<ControlFlowGraph> seenGraphs = new HashSet<>();

		while (!cfgsToProcess.isEmpty()) {
			ControlFlowGraph graph = cfgsToProcess.pop();
			// Lambda graphs may be reachable more than once; each is traversed only once.
			if (!seenGraphs.add(graph)) {
				continue;
			}

			for (ControlFlowNode node : graph.listDepthFirst()) {
				cfgsToProcess.addAll(node.getLambdas());

				// A node already claimed by a different graph means the graphs overlap.
				if (nodeToGraphMap.containsKey(node) && nodeToGraphMap.get(node) != graph) {
					return true;
				} else {
					nodeToGraphMap.put(node, graph);
				}
			}
		}

		return false;
	}

	/**
	 * Filters out executables that contain preprocessor conditions or incomplete
	 * entities, as these cannot be analyzed.
	 */
	private static PairList<String, List<ShallowEntity>> filterValidExecutables(
			PairList<String, List<ShallowEntity>> executables, String uniformPath) {
		PairList<String, List<ShallowEntity>> result = new PairList<>();

		for (int i = 0; i < executables.size(); i++) {
			String executableName = executables.getFirst(i);
			List<ShallowEntity> executableEntities = executables.getSecond(i);

			if (containsPreprocessorConditions(executableEntities)) {
				LOGGER.info("Ignoring method " + executableName + " in file " + uniformPath
						+ " because it contains preprocessor conditions");
			} else if (containsIncompleteEntities(executableEntities)) {
				LOGGER.warn("Ignoring method " + executableName + " in file " + uniformPath
						+ " because it could not be parsed correctly.");
			} else {
				result.add(executableName, executableEntities);
			}
		}
		return result;
	}

	private static Optional<ControlFlowGraph> createGraph(ELanguage language, String uniformPath,
														  List<ShallowEntity> entities, IDataFlowHeuristic heuristic, Set<VariableWrite> fileScopeVariables,
														  List<ShallowEntity> executableEntities, String executableName) throws Error {
		String messagePrefix = "Error while processing " + executableName + " in " + uniformPath + ": ";
		try {
			// A new context per executable, seeded with file-scope variables gathered from graphs
			// built so far.
			DataFlowContext context = createDataFlowContext(uniformPath, entities, language, fileScopeVariables);
			Optional<ControlFlowGraph> graph = heuristic.createControlFlow(executableEntities, executableName, context);

			graph.ifPresent(controlFlowGraph -> controlFlowGraph.setInfiniteLoopNodes(context.getInfiniteLoopNodes()));
			return graph;

		} catch (Exception e) {
			LOGGER.error(messagePrefix + "An error occurred while trying to construct a CFG for function '"
					+ executableName + "' in element " + uniformPath
					+ ". This function will be ignored. Exception message: " + e.getMessage(), e);
		} catch (StackOverflowError | OutOfMemoryError e) {
			// Memory errors are rethrown as Error, aborting the whole element instead of skipping
			// the function.
			throw new Error(
					"Memory Error while computing CFG for function '" + executableName + "' in element " + uniformPath,
					e);
		} catch (AssertionError e) {
			// Assertion errors are only logged; the function is skipped.
			LOGGER.error(messagePrefix + "Assertion error while computing CFG for function '" + executableName
					+ "' in element " + uniformPath, e);
		}
		return Optional.empty();
	}

	private static void insertCfgIntoGraphs(List<ControlFlowGraph> graphs, ControlFlowGraph graph) {
		if (graph.isInitializerCode()) {
			// Initializer code goes to the front, so it is the first graph in the result.
			graphs.add(0, graph);
		} else {
			graphs.add(graph);
		}
	}

	/**
	 * Creates a {@link DataFlowContext} and adds all {@link VariableWrite} to the
	 * DefUseHeuristic file scope.
	 */
	private static DataFlowContext createDataFlowContext(String uniformPath, List<ShallowEntity> entities,
			ELanguage language, Set<VariableWrite> fileScopeVariables) throws SolmeRioException {
		DataFlowContext context = new DataFlowContext(uniformPath, language, entities);

		for (VariableWrite variable : fileScopeVariables) {
			context.getDefUseHeuristic().addToFileScope(variable.getChangedVariable());
		}

		return context;
	}

	/**
	 * Returns true if one of the given entities is incomplete.
	 */
	private static boolean containsIncompleteEntities(List<ShallowEntity> entities) {
		return ShallowEntityTraversalUtils.findIncompleteEntity(entities) != null;
	}

	/**
	 * Returns true if one of the given entities contains preprocessor condition
	 * tokens.
	 */
	private static boolean containsPreprocessorConditions(List<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			for (IToken token : entity.includedTokens()) {
				if (isPreprocessorConditionToken(token)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isPreprocessorConditionToken(IToken token) {
		// Prefix match, so "#ifdef", "#ifndef", "#elif"-like forms starting with "#if" or "#else"
		// also count.
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& StringUtils.startsWithOneOf(token.getText(), PREPROCESSOR_CONDITION_PREFIXES);
	}
}
