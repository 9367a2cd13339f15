package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import static com.melnevo.index.dataflow.taintpropagation.analysislocal.TaintSinkRecognizer.getSinkIfKnownVariable;
import static com.melnevo.index.dataflow.taintpropagation.analysislocal.TaintSinkRecognizer.getSinkIfKnownVariableAt;
import static com.melnevo.index.dataflow.taintpropagation.analysislocal.TaintSinkRecognizer.getSinksForAllReadKnownVariables;
import static eu.galriro.check.framework.shallowparser.TokenStreamTextUtils.findFirstCaseInsensitive;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenOfTypeSequence;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenOfTypeSequences;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.hasTokenTypeSequence;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.startsWith;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.abap.AbapLanguageFeatureParser;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Recognises sinks in ABAP code.
 */
public class AbapTaintSinkRecognizer {

	/** Template for a taint sink description when a generic function is called. */
	private static final String GENERIC_FUNCTION_CALL_SINK_DESCRIPTION_TEMPLATE = "Generic code invocation `%variableName%`";

	/** Template for a taint sink description when an object of a certain class is created. */
	private static final String DYNAMIC_CLASS_CREATION_SINK_DESCRIPTION_TEMPLATE = "Dynamic creation of instance of class `%variableName%`";

	/** Template for a taint sink description when a generic {@code PERFORM} call is carried out. */
	private static final String GENERIC_SUBROUTINE_SINK_DESCRIPTION_TEMPLATE = "`PERFORM` call of generic subroutine `%variableName%`";

	/** Template for a taint sink description when a {@code PERFORM} call into a generic program is carried out. */
	private static final String GENERIC_PROGRAM_SINK_DESCRIPTION_TEMPLATE = "`PERFORM` call of subroutine in generic program `%variableName%`";

	/** Template for a taint sink description when a dataset is loaded through `OPEN DATASET`. */
	private static final String OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE = "Tainted variable `%variableName%` determines which dataset is loaded.";

	/** Template for a taint sink description when `OPEN DATASET ... FILTER` is used with tainted parameter. */
	private static final String OPEN_DATASET_FILTER_SINK_DESCRIPTION_TEMPLATE = "`OPEN DATASET FILTER` using tainted variable `%variableName%`";

	/**
	 * Template for a taint sink description when the target of a {@code CALL} statement is determined by a tainted
	 * variable.
	 */
	private static final String SYSTEM_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "Call target determined by tainted variable `%variableName%`";

	/** Template for a taint sink description when an OS command is executed with a tainted parameter. */
	private static final String OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "OS command injection with tainted variable `%variableName%`";

	/** Template for a taint sink description when an ABAP command injection sink is reached. */
	private static final String COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "ABAP Command Injection with tainted variable `%variableName%`";

	/** Template for a taint sink description when a native SQL injection sink is reached. */
	private static final String NATIVE_SQL_INJECTION_SINK_DESCRIPTION_TEMPLATE = "Native SQL injection with tainted variable `%variableName%`";

	/** Taint sink description message when a loop upper bound is an external variable. */
	private static final String LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE = "Loop bound influenced by tainted variable `%variableName%`";

	/** Template for a taint sink description when a submitted (generic) method is unknown. */
	private static final String GENERIC_MODULE_EXECUTION_SUBMIT_SINK_DESCRIPTION_TEMPLATE = "Submitted method determined by tainted variable `%variableName%`";

	/** Template for a taint sink description when a module call is ambiguous. */
	private static final String GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE = "Name of called entity is influenced by tainted variable `%variableName%`";

	/** Template for a taint sink description when a dynamic OpenSQL statement may be implicated. */
	private static final String OPENSQL_INJECTION_SINK_DESCRIPTION_TEMPLATE = "`%variableName%` may be tainted in dynamic OpenSQL statement.";

	/** Template for a taint sink description when an OpenSQL statement may be implicated. */
	private static final String USER_DEPENDENT_DB_ACCESS_SINK_DESCRIPTION_TEMPLATE = "`%variableName%` may be tainted in OpenSQL statement.";

	/** Used for logging. */
	private final ISolmeRioLogger logger;

	/** Creates a new instance. */
	public AbapTaintSinkRecognizer(ISolmeRioLogger logger) {
		this.logger = logger;
	}

	/**
	 * Returns all taint sinks which are ABAP-specific. These sinks are represented as references to unspecified
	 * propagable variables.
	 */
	PairList<TaintGraphReferenceBase, TaintGraphSink> getAbapSinkRelations(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
		List<IToken> tokens = node.getTokens();
		// Statements with fewer than three tokens cannot match any of the sink patterns below, so
		// the shared empty list is returned instead of a new one.
		if (tokens.size() <= 2) {
			return PairList.emptyPairList();
		}

		// Each check runs on its own and only appends to sinkRelations, so one statement can yield
		// sinks from several checks. The call order sets the order of entries in the result.
		checkForOpenDatasetFilterSink(state, element, sinkRelations, tokens, offsetTransformer,
				rawLineOffsetConverter);
		checkForCallSystemFunctions(node, state, element, sinkRelations, tokens, offsetTransformer,
				rawLineOffsetConverter);
		checkForReadInsertReportSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForGenerateSubroutineSink(state, element, sinkRelations, tokens, offsetTransformer,
				rawLineOffsetConverter);
		checkForExecSQLSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForLoopIterationLimitSink(node, state, element, sinkRelations, tokens, offsetTransformer,
				rawLineOffsetConverter);
		checkForOpenDatasetSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForGenericModuleExecutionSink(state, element, sinkRelations, tokens, offsetTransformer,
				rawLineOffsetConverter);
		checkForOpenSqlInjectionSinks(node, state, element, sinkRelations, tokens, offsetTransformer,
				rawLineOffsetConverter);
		checkForOpenSqlInjectionSinkInWithStatement(node, state, element, sinkRelations, tokens, offsetTransformer,
				rawLineOffsetConverter);
		checkForSystemCommandInjection(state, element, sinkRelations, tokens, offsetTransformer,
				rawLineOffsetConverter);
		checkForCreateObjectSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForPerformCallToGenericCode(state, element, sinkRelations, tokens, offsetTransformer,
				rawLineOffsetConverter);
		checkForDirectoryTraversalSink(state, element, sinkRelations, tokens, offsetTransformer,
				rawLineOffsetConverter);
		checkForGuiFrontendServices(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForOpenCursorSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForSxpgCommands(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);

		return sinkRelations;
	}

	/** Name of the class that provides frontend services such as file and directory access. */
	private static final String CL_GUI_FRONTEND_SERVICES_CLASSNAME = "cl_gui_frontend_services";

	/** Parameters of {@link #CL_GUI_FRONTEND_SERVICES_CLASSNAME} that lead to directory traversal. */
	private static final Map<String, Set<String>> CL_GUI_FRONTEND_SERVICES_FUNCTIONS = PairList.zip(Arrays.asList(
			"directory_create", "directory_delete", "directory_list_files", "directory_set_current", "file_copy",
			"file_delete", "file_get_attributes", "file_set_attributes", "gui_download", "gui_upload"),
			Arrays.asList(Collections.singleton("directory"), Collections.singleton("directory"),
					Collections.singleton("directory"), Collections.singleton("current_directory"),
					CollectionUtils.asHashSet("source", "destination"), Collections.singleton("filename"),
					Collections.singleton("filename"), Collections.singleton("filename"),
					Collections.singleton("filename"), Collections.singleton("filename"))).toMap();

	/** Parameters of ABAP system commands that lead to directory traversal. */
	private static final Map<String, String> DIRECTORY_TRAVERSAL_FUNCTIONS = PairList.zip(Arrays.asList("'gui_upload'",
			"'gui_remove_directory'", "'gui_delete_file'", "'gui_download'", "'gui_get_file_info'",
			"'gui_create_directory'"), Arrays.asList("filename", "dirname", "file_name", "filename", "fname", "dirname"))
			.toMap();

	/** Maps an SXPG-function to the parameter names that are a sink because they are used in an OS command. */
	private static final Map<String, Set<String>> SXPG_FUNCTION_SINKS = CollectionUtils.asMap(
			Pair.createPair("'SXPG_COMMAND_EXECUTE'", CollectionUtils.asHashSet("additional_parameters")),
			Pair.createPair("'SXPG_COMMAND_EXECUTE_LONG'",
					CollectionUtils.asHashSet("additional_parameters", "long_params")),
			Pair.createPair("'SXPG_CALL_SYSTEM'", CollectionUtils.asHashSet("additional_parameters", "long_params")));

	/**
	 * Marks any {@code OpenSQL} statement that follows an {@code AS (} sequence, e.g. within a {@code WITH}
	 * statement, as a potential taint sink.
	 */
	private void checkForOpenSqlInjectionSinkInWithStatement(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// A WITH statement needs at least AS, "(", a statement keyword and one more token after
		// some leading tokens, so shorter statements are skipped.
		if (tokens.size() <= 4) {
			return;
		}

		// In "WITH +cte AS ( SELECT ...", AS is at index i and the sub-query keyword is at i+2.
		// The sub-list starting there is checked as if it were a statement of its own. Only the
		// first "AS (" is considered.
		int startOfSequence = firstTokenOfTypeSequence(tokens, 0, ETokenType.AS, ETokenType.LPAREN);
		if (startOfSequence != -1) {
			checkForOpenSqlInjectionSinks(node, state, element, sinkRelations,
					tokens.subList(startOfSequence + 2, tokens.size()), offsetTransformer, rawLineOffsetConverter);
		}
	}

	/** Marks any {@code OpenSQL} statement with known variables as a potential taint sink. */
	private void checkForOpenSqlInjectionSinks(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations,
			List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// Requiring a second token that is not REPORT keeps "INSERT REPORT" out of the OpenSQL
		// checks; checkForReadInsertReportSink reports that form. The keyword must be the first
		// token, so sub-queries are found only through
		// checkForOpenSqlInjectionSinkInWithStatement.
		if (tokens.size() >= 2 && EnumSet.of(ETokenType.SELECT, ETokenType.DELETE, ETokenType.UPDATE, ETokenType.INSERT,
				ETokenType.MODIFY).contains(tokens.get(0).getType())
				&& tokens.get(1).getType() != ETokenType.REPORT) {
			// Every variable read by the node is a candidate. Whether it becomes a sink is decided
			// by getSinkIfKnownVariable.
			for (String read : node.getReadWriteInfo().getReads()) {
				// A read that appears as "( name )" is a dynamic clause and is reported as SQL
				// injection. Any other read only makes the database access user dependent.
				if (isEnclosedByParentheses(read, tokens)) {
					sinkRelations.addIfPresent(getSinkIfKnownVariable(read, OPENSQL_INJECTION_SINK_DESCRIPTION_TEMPLATE,
							state, tokens, ETaintSinkType.SQL_INJECTION, element, logger, offsetTransformer,
							rawLineOffsetConverter));
				} else {
					sinkRelations
							.addIfPresent(
									getSinkIfKnownVariable(read, USER_DEPENDENT_DB_ACCESS_SINK_DESCRIPTION_TEMPLATE,
											state, tokens, ETaintSinkType.USER_DEPENDENT_DB_ACCESS, element, logger,
											offsetTransformer, rawLineOffsetConverter));
				}
			}
		}
	}

	/** Returns whether the given variable name is enclosed by parentheses in the given token list. */
	private static boolean isEnclosedByParentheses(String variableName, List<IToken> tokens) {
		// Each returned index points at "(", so the identifier sits at index + 1 and ")" at index
		// + 2.
		for (Integer lParenIndex : firstTokenOfTypeSequences(tokens, 0, ETokenType.LPAREN, ETokenType.IDENTIFIER,
				ETokenType.RPAREN)) {
			// ABAP names are case-insensitive and the reads are lower case, so case is ignored.
			if (tokens.get(lParenIndex + 1).getText().equalsIgnoreCase(variableName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks {@code SUBMIT} statements and {@code CALL TRANSACTION/FUNCTION/METHOD} statements whose target may be
	 * determined by a tainted variable as a potential sink.
	 */
	private void checkForGenericModuleExecutionSink(MethodTaintGraphGenerationAnalysisState state,
			TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations,
			List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// In "SUBMIT prog ...", the second token is the program name, which may be a variable.
		if (tokens.size() >= 2 && startsWith(tokens, ETokenType.SUBMIT)) {
			sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(1).getText().toLowerCase(),
					GENERIC_MODULE_EXECUTION_SUBMIT_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, element, logger, offsetTransformer,
					rawLineOffsetConverter));
		}
		// The CALL checks below read tokens up to index 2, so at least three tokens are needed.
		if (tokens.size() < 3) {
			return;
		}

		if (startsWith(tokens, ETokenType.CALL)) {
			// Only CALL TRANSACTION, CALL FUNCTION and CALL METHOD are handled here.
			ETokenType calledEntityType = tokens.get(1).getType();
			if (EnumSet.of(ETokenType.TRANSACTION, ETokenType.FUNCTION, ETokenType.METHOD).contains(calledEntityType)) {
				// If index 3 holds "=>" or "->", token 2 is the class or object part of a method
				// name, not a target variable on its own. Such calls are left to
				// checkForDynamicGenericModuleExecution.
				if (!EnumSet.of(ETokenType.EQGT, ETokenType.ARROW).contains(tokens.get(3).getType())
						&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(2))) {
					sinkRelations.addIfPresent(
							getSinkIfKnownVariable(tokens.get(2).getText().toLowerCase(),
									GENERIC_FUNCTION_CALL_SINK_DESCRIPTION_TEMPLATE, state, tokens,
									ETaintSinkType.GENERIC_MODULE_EXECUTION, element, logger, offsetTransformer,
									rawLineOffsetConverter));
				}

				// This runs even when the direct check above already added a sink, so the
				// parenthesised and arrow forms are checked as well.
				checkForDynamicGenericModuleExecution(state, element, sinkRelations, tokens, offsetTransformer,
						rawLineOffsetConverter);
			}
		}
	}

	/** Marks {@code CREATE OBJECT} statements on unknown classes as potential taint sinks. */
	private void checkForCreateObjectSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// "CREATE OBJECT obj TYPE ( cls )" spans indices 0 to 6: obj at 2, TYPE at 3, "(" at 4,
		// the class variable at 5 and ")" at 6.
		if (tokens.size() < 6) {
			return;
		}

		if (startsWith(tokens, ETokenType.CREATE, ETokenType.OBJECT)
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(2))
				&& hasTokenTypeSequence(tokens, 3, ETokenType.TYPE, ETokenType.LPAREN)
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(5))
				&& tokens.get(6).getType() == ETokenType.RPAREN) {
			// Only the class name inside the parentheses is checked. The created object's variable
			// is not treated as a sink.
			sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(5).getText().toLowerCase(),
					DYNAMIC_CLASS_CREATION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, element, logger, offsetTransformer,
					rawLineOffsetConverter));
		}
	}

	/**
	 * Marks {@code PERFORM} calls where the target is influenced by a tainted value as a sink. Checks for both calls
	 * with dynamic subroutine name as well as calls to subroutines in programs with dynamic program name.
	 */
	private void checkForPerformCallToGenericCode(MethodTaintGraphGenerationAnalysisState state,
			TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations,
			List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (tokens.size() <= 1 && tokens.get(0).getType() == ETokenType.PERFORM) {
			return;
		}

		// In "PERFORM ( sub ) ...", "(" is at 1, the subroutine variable at 2 and ")" at 3.
		if (tokens.size() >= 4 && hasTokenTypeSequence(tokens, 0, ETokenType.PERFORM, ETokenType.LPAREN)
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(2))
				&& tokens.get(3).getType() == ETokenType.RPAREN) {
			sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(2).getText().toLowerCase(),
					GENERIC_SUBROUTINE_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, element, logger, offsetTransformer,
					rawLineOffsetConverter));
		}

		// The search starts at 1, after PERFORM. In "IN PROGRAM ( prog )", the program variable is
		// at start + 3 and ")" at start + 4, which is why the size check uses start + 4.
		int startOfInProgram = firstTokenOfTypeSequence(tokens, 1, ETokenType.IN, ETokenType.PROGRAM,
				ETokenType.LPAREN);
		if (startOfInProgram != -1 && tokens.size() > startOfInProgram + 4
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(startOfInProgram + 3))
				&& tokens.get(startOfInProgram + 4).getType() == ETokenType.RPAREN) {
			sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(startOfInProgram + 3).getText().toLowerCase(),
					GENERIC_PROGRAM_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION,
					element, logger, offsetTransformer, rawLineOffsetConverter));
		}
	}

	/**
	 * Marks {@code CALL METHOD/FUNCTION/TRANSACTION} calls where the called method is influenced by a tainted value as
	 * a sink.
	 */
	private void checkForDynamicGenericModuleExecution(MethodTaintGraphGenerationAnalysisState state,
			TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations,
			List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// Index 2 is the first token after "CALL METHOD", "CALL FUNCTION" or "CALL TRANSACTION".
		int patternStart = 2;
		// The last token, usually the period, is left out of the sub-list. A match means "( name
		// )" at indices 2 to 4 with the name at 3. Scanning for arrow patterns then begins at 5;
		// otherwise it begins at 3, just after the single target token.
		if (startsWith(tokens.subList(2, tokens.size() - 1), ETokenType.LPAREN, ETokenType.IDENTIFIER,
				ETokenType.RPAREN)) {
			sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(3).getText().toLowerCase(),
					GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, element, logger, offsetTransformer,
					rawLineOffsetConverter));
			patternStart += 3;
		} else {
			patternStart++;
		}
		if (tokens.size() <= patternStart) {
			return;
		}

		// This finds "(obj)->meth" or "(cls)=>meth", where the object or class itself comes from a
		// variable. The variable is the token right before ")", and "(" must be two tokens before
		// ")".
		int rparenBeforeArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.RPAREN,
				ETokenType.ARROW);
		if (rparenBeforeArrow == -1) {
			rparenBeforeArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.RPAREN,
					ETokenType.EQGT);
		}
		if (rparenBeforeArrow != -1 && tokens.get(rparenBeforeArrow - 2).getType() == ETokenType.LPAREN) {
			sinkRelations.addIfPresent(getSinkIfKnownVariableAt(rparenBeforeArrow - 1, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE,
					element, state, logger, offsetTransformer, rawLineOffsetConverter));
		}

		// This finds "obj->(meth)" or "cls=>(meth)". With the arrow at index a, "(" is at a+1, the
		// method variable at a+2 and ")" at a+3.
		int lparenAfterArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.ARROW,
				ETokenType.LPAREN);
		if (lparenAfterArrow == -1) {
			lparenAfterArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.EQGT,
					ETokenType.LPAREN);
		}
		if (lparenAfterArrow != -1 && tokens.get(lparenAfterArrow + 3).getType() == ETokenType.RPAREN) {
			sinkRelations.addIfPresent(getSinkIfKnownVariableAt(lparenAfterArrow + 2, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE,
					element, state, logger, offsetTransformer, rawLineOffsetConverter));
		}
	}

	/**
	 * Marks {@code DO [dynamic value] TIMES} and `WHILE` statements whose loop bound may be tainted as sinks.
	 */
	private void checkForLoopIterationLimitSink(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations,
			List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// Only "DO n TIMES." with a plain identifier bound is matched. A literal count or any
		// expression gives no match.
		int index = firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.DO, ETokenType.IDENTIFIER,
				ETokenType.TIMES, ETokenType.DOT);
		if (index >= 0) {
			sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(index + 1).getText().toLowerCase(),
					LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OTHER, element, logger,
					offsetTransformer, rawLineOffsetConverter));
		}
		// A WHILE condition has no single bound token, so every known variable read by the node
		// counts as a loop-bound sink.
		if (startsWith(tokens, ETokenType.WHILE)) {
			sinkRelations.addAll(getSinksForAllReadKnownVariables(node, LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE, state,
					element, tokens, ETaintSinkType.OTHER, logger, offsetTransformer, rawLineOffsetConverter));
		}
	}

	/** Adds any `EXEC SQL` expression to the results. */
	private void checkForExecSQLSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		int index = firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.EXEC, ETokenType.SQL);
		// The token right after "EXEC SQL" is checked as a variable. The guard stops a statement
		// that ends at SQL from indexing past the list.
		if (index >= 0 && index + 2 < tokens.size()) {
			sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(index + 2).getText().toLowerCase(),
					NATIVE_SQL_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.SQL_INJECTION,
					element, logger, offsetTransformer, rawLineOffsetConverter));
		}
	}

	/** Adds any `GENERATE SUBROUTINE POOL x` expression to the results. */
	private void checkForGenerateSubroutineSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		int index = firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.GENERATE, ETokenType.SUBROUTINE,
				ETokenType.POOL);
		// The token after "GENERATE SUBROUTINE POOL" is the source table. In "GENERATE SUBROUTINE
		// POOL itab ...", itab is at index + 3.
		if (index >= 0 && index + 3 < tokens.size()) {
			sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(index + 3).getText().toLowerCase(),
					COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.ABAP_COMMAND_INJECTION,
					element, logger, offsetTransformer, rawLineOffsetConverter));
		}
	}

	/**
	 * Adds any `READ REPORT` and `INSERT REPORT` expression to the results, as these may imply in an ABAP command
	 * injection.
	 */
	private void checkForReadInsertReportSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (tokens.size() < 3) {
			return;
		}

		// "READ REPORT prog" and "INSERT REPORT prog" both name the program at index 2.
		if (EnumSet.of(ETokenType.READ, ETokenType.INSERT).contains(tokens.get(0).getType())
				&& tokens.get(1).getType() == ETokenType.REPORT) {
			sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(2).getText().toLowerCase(),
					COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.ABAP_COMMAND_INJECTION,
					element, logger, offsetTransformer, rawLineOffsetConverter));

			// "INSERT REPORT prog FROM itab" also takes its source from itab at index 4, which is
			// checked as a second sink.
			if (tokens.size() >= 5 && tokens.get(3).getType() == ETokenType.FROM) {
				sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(4).getText().toLowerCase(),
						COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
						ETaintSinkType.ABAP_COMMAND_INJECTION, element, logger, offsetTransformer,
						rawLineOffsetConverter));
			}
		}
	}

	/**
	 * Checks {@code CALL} statements of the forms `CALL 'SYSTEM'`/`CALL 'ThWpInfo'` and
	 * `CALL FUNCTION 'RFC_REMOTE_EXEC/PIPE'` and adds all known variables read by them to the sink relations.
	 */
	private void checkForCallSystemFunctions(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations,
			List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// The literal text includes its quotes, so the comparisons below use quoted,
		// case-insensitive names.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.CHARACTER_LITERAL)) {
			String literalText = tokens.get(1).getText();
			if (literalText.equalsIgnoreCase("'SYSTEM'") || literalText.equalsIgnoreCase("'ThWpInfo'")) {
				sinkRelations.addAll(getSinksForAllReadKnownVariables(node,
						OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, element, tokens,
						ETaintSinkType.OS_COMMAND, logger, offsetTransformer, rawLineOffsetConverter));
			}
		}
		// This is checked independently of the form above because the function name sits at index
		// 2 rather than 1.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL)) {
			String literalText = tokens.get(2).getText();
			if (literalText.equalsIgnoreCase("'RFC_REMOTE_EXEC'") || literalText.equalsIgnoreCase("'RFC_REMOTE_PIPE'")) {
				sinkRelations.addAll(getSinksForAllReadKnownVariables(node,
						OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, element, tokens,
						ETaintSinkType.OS_COMMAND, logger, offsetTransformer, rawLineOffsetConverter));
			}
		}
	}

	/**
	 * Checks {@code CALL FUNCTION 'SXPG_COMMAND_EXECUTE'/'SXPG_COMMAND_EXECUTE_LONG'/'SXPG_CALL_SYSTEM'} and adds
	 * them to the sink relations if the parameter value contains a read variable and the
	 * {@code additional_parameters/long_params} contains it.
	 */
	private void checkForSxpgCommands(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// Functions not listed in SXPG_FUNCTION_SINKS map to an empty set, so the loop adds
		// nothing for them.
		if (startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL)) {
			String literalText = tokens.get(2).getText();

			for (String sinkParameter : SXPG_FUNCTION_SINKS.getOrDefault(literalText.toUpperCase(),
					Collections.emptySet())) {
				// Only parameters assigned a plain identifier yield a value. Literals or
				// expressions are skipped.
				Optional<String> parameterValue = findNamedParameterValue(tokens, sinkParameter);
				if (parameterValue.isPresent()) {
					sinkRelations.addIfPresent(getSinkIfKnownVariable(parameterValue.get(),
							OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OS_COMMAND,
							element, logger, offsetTransformer, rawLineOffsetConverter));
				}
			}
		}
	}

	/**
	 * Returns the normalized value of the first assignment to the named parameter.
	 * 
	 * @return the value of the named assignment, given that the parameter is assigned an identifier, otherwise
	 *         {@link Optional#empty()}
	 */
	private static Optional<String> findNamedParameterValue(List<IToken> tokens, String parameterName) {
		// The parameter name is matched case-insensitively, and only its first occurrence in the
		// statement is used.
		int parameterIndex = findFirstCaseInsensitive(tokens, 0, tokens.size(), parameterName);
		// The pattern is "param = variable". The variable's text is normalised before the
		// known-variable lookup.
		if (hasTokenTypeSequence(tokens, parameterIndex, ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.IDENTIFIER)) {
			return Optional.of(AbapLanguageFeatureParser.normalizeVariable(tokens.get(parameterIndex + 2).getText()));
		}

		return Optional.empty();
	}

	/**
	 * Adds `CALL method` sequences where the method is dynamically chosen as a sink to the relations.
	 */
	private void checkForSystemCommandInjection(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// The second token of any CALL statement is checked. It yields a sink only when its
		// lower-cased text is a known variable.
		if (startsWith(tokens, ETokenType.CALL) && tokens.size() > 1) {
			String literalText = tokens.get(1).getText();
			sinkRelations.addIfPresent(getSinkIfKnownVariable(literalText.toLowerCase(),
					SYSTEM_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OS_COMMAND,
					element, logger, offsetTransformer, rawLineOffsetConverter));
		}
	}

	/**
	 * Checks for tainted values used in sequences of the form `OPEN DATASET` / `FILTER` and adds them to the sink
	 * relations.
	 */
	private void checkForOpenDatasetFilterSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// Only the first "OPEN DATASET" in the statement is considered.
		int openDataSetIndex = firstTokenOfTypeSequence(tokens, 0, ETokenType.OPEN, ETokenType.DATASET);
		if (openDataSetIndex != -1) {
			// The search for FILTER starts at OPEN. The token after FILTER is the filter command,
			// and the size check keeps that index inside the list.
			int filterIdentifierIndex = firstTokenOfTypeSequence(tokens, openDataSetIndex, ETokenType.FILTER);
			if (filterIdentifierIndex != -1 && tokens.size() > filterIdentifierIndex + 1) {
				IToken identifierToken = tokens.get(filterIdentifierIndex + 1);
				// The filter command is reported as an OS command sink, not as a file name sink.
				sinkRelations.addIfPresent(getSinkIfKnownVariable(identifierToken.getText().toLowerCase().toLowerCase(),
						OPEN_DATASET_FILTER_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OS_COMMAND,
						element, logger, offsetTransformer, rawLineOffsetConverter));
			}
		}
	}

	/**
	 * Checks for tainted values used in sequences of the form `OPEN DATASET` and adds them to the sink relations.
	 */
	private void checkForOpenDatasetSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		int openDataSetIndex = firstTokenOfTypeSequence(tokens, 0, ETokenType.OPEN, ETokenType.DATASET);
		if (openDataSetIndex != -1) {
			// The token right after "OPEN DATASET" is the dataset name, so a variable there
			// decides which file is opened.
			IToken identifierToken = tokens.get(openDataSetIndex + 2);
			sinkRelations.addIfPresent(getSinkIfKnownVariable(identifierToken.getText().toLowerCase(),
					OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.FILENAME, element, logger,
					offsetTransformer, rawLineOffsetConverter));
		}
	}

	/** Marks {@link #DIRECTORY_TRAVERSAL_FUNCTIONS} where a tainted parameter is involved as a sink. */
	private void checkForDirectoryTraversalSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION)) {
			IToken functionNameToken = tokens.get(2);
			// Only literal function names are looked up. Lower-casing matches the quoted
			// lower-case keys, so "'GUI_UPLOAD'" finds "'gui_upload'".
			if (functionNameToken.getType() == ETokenType.CHARACTER_LITERAL
					&& DIRECTORY_TRAVERSAL_FUNCTIONS.containsKey(functionNameToken.getText().toLowerCase())) {

				// Each function maps to one formal parameter, so at most one actual is returned,
				// and findAny below picks that one.
				Set<IToken> actuals = getActualsForExportingParameters(
						Collections.singleton(DIRECTORY_TRAVERSAL_FUNCTIONS.get(functionNameToken.getText().toLowerCase())),
						tokens);
				if (!actuals.isEmpty()) {
					sinkRelations.addIfPresent(getSinkIfKnownVariable(actuals.stream().findAny().get().getText().toLowerCase(),
							OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.FILENAME, element,
							logger, offsetTransformer, rawLineOffsetConverter));
				}
			}
		}
	}

	/** Marks calls to {@link #CL_GUI_FRONTEND_SERVICES_FUNCTIONS} where a tainted parameter is involved as a sink. */
	private void checkForGuiFrontendServices(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// The statement must start with the class name followed by "=>". That places the static
		// method name at index 2.
		if (TokenStreamTextUtils.hasSequence(tokens, 0, CL_GUI_FRONTEND_SERVICES_CLASSNAME, "=>")) {
			IToken functionNameToken = tokens.get(2);
			if (CL_GUI_FRONTEND_SERVICES_FUNCTIONS.containsKey(functionNameToken.getText().toLowerCase())) {
				Set<IToken> actuals = getActualsForExportingParameters(
						CL_GUI_FRONTEND_SERVICES_FUNCTIONS.get(functionNameToken.getText().toLowerCase()), tokens);
				// file_copy has two formal parameters, so both actuals can become sinks for one
				// call.
				for (IToken actual : actuals) {
					sinkRelations.addIfPresent(getSinkIfKnownVariable(actual.getText().toLowerCase(),
							OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.FILENAME, element,
							logger, offsetTransformer, rawLineOffsetConverter));
				}
			}
		}
	}

	/** Marks `OPEN CURSOR ... FROM` where a tainted parameter is involved as a sink. */
	private void checkForOpenCursorSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (startsWith(tokens, ETokenType.OPEN, ETokenType.CURSOR)) {
			// The search starts at 3, after "OPEN CURSOR cursor". In "FROM ( var )", "(" is at +1,
			// the variable at +2 and ")" at +3.
			int fromIndex = firstTokenOfTypeSequence(tokens, 3, ETokenType.FROM, ETokenType.LPAREN);
			if (fromIndex != -1 && tokens.size() > fromIndex + 3
					&& tokens.get(fromIndex + 3).getType() == ETokenType.RPAREN) {
				// This check is reported as SQL injection.
				sinkRelations.addIfPresent(getSinkIfKnownVariable(tokens.get(fromIndex + 2).getText().toLowerCase(),
						OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.SQL_INJECTION, element,
						logger, offsetTransformer, rawLineOffsetConverter));
			}
		}
	}

	/**
	 * Returns those tokens that are used as actual parameters for an exporting parameter with one of the given formal
	 * names.
	 */
	private static Set<IToken> getActualsForExportingParameters(Set<String> formalParameterNames, List<IToken> tokens) {
		// Statements that the method call recognizer cannot parse yield no actuals.
		Optional<AbapMethodCallRecognizer.MethodCallInfo> callInfo = AbapMethodCallRecognizer.parse(tokens);
		if (!callInfo.isPresent()) {
			return Collections.emptySet();
		}
		Set<IToken> actualParameters = new HashSet<>();
		for (String formalParameterName : formalParameterNames) {
			// The actual is looked up by the formal name as given, and its text is then found
			// again in the token list.
			String actualParameterName = callInfo.get().getNamedParameters().get(formalParameterName);
			// Only the first token with that text is taken. If the text does not occur, no actual
			// is added for that parameter.
			int indexOfActual = TokenStreamTextUtils.findFirst(tokens, actualParameterName);
			if (indexOfActual != -1) {
				actualParameters.add(tokens.get(indexOfActual));
			}
		}
		return actualParameters;
	}
}
