/*
 * Builds control flow graphs for each executable found in token-based elements and keys the
 * results by each element's uniform path. compute sends each element through analyzeElement, which
 * picks a parse route by language and hands the shallow entities to getControlFlowGraphs. That
 * step asks a language-specific data-flow heuristic for the executables and builds one graph for
 * each. The entities of other files, set beforehand through setOtherFileEntities, are added to
 * each file's own entities as lookup context. Global variables defined by earlier graphs of a file
 * are carried into the contexts of later ones, so extraction order matters.
 */
package com.melnevo.index.dataflow;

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

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.controlflowgraph.heuristics.IDataFlowHeuristic;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.WrappedLogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A Constructor that builds Control Flow Graphs for given entities.
 */
@ASolmeRioProcessor(description = "Creates a CFG for every function-like entity within the given resources "
		+ "and attaches the CFGs to the element they belong to.")
public class CFGConstructor {

	/**
	 * These are matched as text prefixes, so "#ifdef" and "#ifndef" also count as conditions
	 * through "#if".
	 */
	private static final String[] PREPROCESSOR_CONDITION_PREFIXES = { "#if", "#else", "#endif" };

	/** {@link DataflowConfigurationParameters} instance with filter configurations. */

	private final DataflowConfigurationParameters configuration;

	/** The logger to use in this processor. */

	private final ILogger logger;

	/** Entities of other files that the rules may look up, e.g. the class definitions declaring implemented methods. */
	private List<ShallowEntity> otherFileEntities = new ArrayList<>();

	/** Constructor. */
	public CFGConstructor(DataflowConfigurationParameters configuration, ILogger logger) {
		this.configuration = configuration;
		this.logger = logger;
	}

	/** Sets the entities of other files that the rules may look up (e.g. class definitions). */
	public void setOtherFileEntities(List<ShallowEntity> otherFileEntities) {
		// The list is stored as given and is read by the instance overload of
		// getControlFlowGraphs, so it affects only compute calls made after this call.
		this.otherFileEntities = otherFileEntities;
	}

	/** Processor logic.*/
	public Map<String, CfgConstructorResult> compute(List<TokenElementInfo> elements) throws SolmeRioException {
		Map<String, CfgConstructorResult> result = new HashMap<>();
		
		for (TokenElementInfo element : elements) {
			// An element whose language is unsupported still gets an entry, mapped to null, and a
			// later element with the same uniform path overwrites the earlier result.
			result.put(element.getUniformPath(), analyzeElement(element));
		}
		
		return result;
	}


	private CfgConstructorResult analyzeElement(TokenElementInfo element) throws SolmeRioException {
		// Both the shallow parser and the data-flow heuristic must support the language; otherwise
		// null is returned instead of an empty result.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())
				|| !DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return null;
		}

		List<ShallowEntity> entities;
		// C#, ABAP and Java are re-parsed here from raw tokens, while every other language uses
		// the entities that the element already carries with its preprocessor tokens.
		if (EnumSet.of(ELanguage.CS, ELanguage.ABAP, ELanguage.JAVA).contains(element.getLanguage())) {
			entities = parseWithOwnPreprocessing(element);
		} else {
			entities = element.getShallowEntitiesWithPreprocessorTokens();
		}

		List<ControlFlowGraph> graphs = getControlFlowGraphs(element.getLanguage(), element.getUniformPath(), entities);
		return new CfgConstructorResult(entities, graphs);
	}

	private List<ShallowEntity> parseWithOwnPreprocessing(TokenElementInfo element) throws SolmeRioException {
		List<IToken> tokens = element.getTokens();
		List<IToken> filteredTokens = new ArrayList<>();
		for (IToken token : tokens) {
			// Drops every preprocessor directive except conditional ones, which are kept so that
			// containsPreprocessorConditions can later skip the executables that contain them.
			if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE && !isPreprocessorConditionToken(token)) {
				continue;
			}
			filteredTokens.add(token);
		}
		

		// The configured token transformations run after filtering, so their patterns never see
		// the dropped directives.
		filteredTokens = TokenStreamTransformationPattern.applyPatterns(filteredTokens,
				configuration.getTokenTransformations());

		try {
			Optional<IPreprocessor> preprocessor = PreprocessorFactory.createLocalPreprocessor(element.getLanguage());

			
			// Not every language has a local preprocessor; without one, the filtered tokens go to
			// the parser unchanged.
			if (preprocessor.isPresent()) {
				filteredTokens = preprocessor.get().preprocess(element.getUniformPath(), filteredTokens);				
			}

			return ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(filteredTokens);
		} catch (ShallowParserException e) {
			// Parse failures are rethrown with the element's path, which aborts compute for all
			// remaining elements.
			throw new SolmeRioException("Shallow parsing element " + element.getUniformPath() + " failed", e);
		}
	}

	/**
	 * Returns a list of CFGs for the given list of entities.
	 * 
	 * @throws SolmeRioException
	 */
	private List<ControlFlowGraph> getControlFlowGraphs(ELanguage language, String uniformPath,
			List<ShallowEntity> entities) throws SolmeRioException {
		// Uses the otherFileEntities field, whereas the public overload passes an empty list.
		return getControlFlowGraphs(language, uniformPath, entities, otherFileEntities, logger);
	}

	/**
	 * Returns a list of CFGs for the given list of entities.
	 * 
	 * @throws SolmeRioException
	 */
	public static List<ControlFlowGraph> getControlFlowGraphs(ELanguage language, String uniformPath,
			List<ShallowEntity> entities, ILogger logger) throws SolmeRioException {
		return getControlFlowGraphs(language, uniformPath, entities, new ArrayList<>(), logger);
	}

	/**
	 * Returns a list of CFGs for the given list of entities; the rules may also look up the entities of other files.
	 * 
	 * @throws SolmeRioException
	 */
	private static List<ControlFlowGraph> getControlFlowGraphs(ELanguage language, String uniformPath,
			List<ShallowEntity> entities, List<ShallowEntity> otherFileEntities, ILogger logger)
			throws SolmeRioException {
		// The list is copied so that adding other files' entities leaves the caller's list
		// untouched; executables are still extracted only from this file's entities.
		List<ShallowEntity> contextEntities = new ArrayList<>(entities);
		contextEntities.addAll(otherFileEntities);
		IDataFlowHeuristic heuristic = DataFlowHeuristicFactory.createDataFlowHeuristic(language, logger);
		// Collects the global variables defined by each graph built so far, and
		// createDataFlowContext seeds them into the file scope of every later executable.
		Set<VariableWrite> fileScopeVariables = new HashSet<>();
		PairList<String, List<ShallowEntity>> executables = heuristic.extractExecutables(uniformPath, entities);

		List<ControlFlowGraph> graphs = new ArrayList<>();

		for (int i = 0; i < executables.size(); i++) {
			List<ShallowEntity> executableEntities = executables.getSecond(i);
			String executableName = executables.getFirst(i);

			// Executables holding conditional directives are skipped with an info message, and
			// incomplete parses are skipped with a warning; no graph is built for either.
			if (containsPreprocessorConditions(executableEntities)) {
				logger.info("Ignoring method " + executableName + " in file " + uniformPath
						+ " because it contains preprocessor conditions");
				continue;
			} else if (containsIncompleteEntities(executableEntities)) {
				logger.warn("Ignoring method " + executableName + " in file " + uniformPath
						+ " because it could not be parsed correctly.");
				continue;
			}

			ILogger wrappedLogger = new WrappedLogger(logger,
					"Error while processing " + executableName + " in " + uniformPath + ": ");

			try {
				// The context is built from all the file's entities (and the other files' entities
				// given), not just this executable's, and gets a logger that prefixes each message with the method and the file.
				DataFlowContext context = createDataFlowContext(contextEntities, wrappedLogger, language,
						fileScopeVariables);
				ControlFlowGraph graph = heuristic.createControlFlow(executableEntities, executableName, context);
				// Variables are added only after a successful build, so a failed executable
				// contributes nothing to later contexts.
				fileScopeVariables.addAll(graph.getDefinedGlobalVariables());
				insertCfgIntoGraphs(graphs, graph);
			} catch (Exception e) {
				logger.error("An error occurred while trying to construct a CFG for function '" + executableName
						+ "' in element " + uniformPath + ". This function will be ignored. Exception message: "
						+ e.getMessage(), e);
			} catch (StackOverflowError | OutOfMemoryError e) {
				throw new Error("Memory Error while computing CFG for function '" + executableName + "' in element "
						+ uniformPath, e);
			} catch (AssertionError e) {
				logger.error("Assertion error while computing CFG for function '" + executableName + "' in element "
						+ uniformPath, e);
			}
		}

		return graphs;
	}

	private static void insertCfgIntoGraphs(List<ControlFlowGraph> graphs, ControlFlowGraph graph) {
		// Initializer CFGs are kept in front of all normal CFGs, so they are
		// evaluated before any of the other functions.
		if (graph.isInitializerCode()) {
			// Each new initializer goes to index 0, so initializers end up in reverse build order:
			// building init A, then init B, then f yields [B, A, f].
			graphs.add(0, graph);
		} else {
			graphs.add(graph);
		}
	}

	private static DataFlowContext createDataFlowContext(List<ShallowEntity> entities, ILogger logger,
			ELanguage language, Set<VariableWrite> fileScopeVariables) throws SolmeRioException {
		// A fresh context is built per executable, and only the changed variable of each recorded
		// write is added to the def-use heuristic's file scope.
		DataFlowContext context = new DataFlowContext(language, entities, logger);
		for (VariableWrite variable : fileScopeVariables) {
			context.getDefUseHeuristic().addToFileScope(variable.getChangedVariable());
		}
		return context;
	}

	private static boolean containsIncompleteEntities(List<ShallowEntity> entities) {
		return ShallowEntityTraversalUtils.findIncompleteEntity(entities) != null;
	}

	private static boolean containsPreprocessorConditions(List<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			// Scans every token each entity includes and returns on the first conditional
			// directive.
			for (IToken token : entity.includedTokens()) {
				if (isPreprocessorConditionToken(token)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isPreprocessorConditionToken(IToken token) {
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& StringUtils.startsWithOneOf(token.getText(), PREPROCESSOR_CONDITION_PREFIXES);
	}

}
