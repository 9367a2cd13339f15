package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Recognizes taint sources: statements that bring data from outside (user input, files, requests)
 * into a variable. For each source the written variable gets a new reference in the analysis state,
 * which the source influences.
 * <p>
 * ABAP sources are selection screen input (<code>PARAMETERS</code>, <code>SELECT-OPTIONS</code>),
 * SAP memory (<code>GET PARAMETER ID ... FIELD v</code>), files (<code>READ DATASET d INTO v</code>,
 * the uploads of the frontend) and the fields of HTTP requests. Java sources are the values read
 * from the console or taken from request parameters.
 */
public final class TaintSourceRecognizer {

	/** Functions and frontend service methods that upload a file into their data table (lower case). */
	private static final Set<String> UPLOAD_FUNCTIONS = Set.of("gui_upload", "ws_upload", "upload");

	/** The parameter of the upload functions that receives the file content (lower case). */
	private static final String UPLOAD_DATA_PARAMETER = "data_tab";

	/** Methods of HTTP requests (ABAP) that return data sent by the client (lower case). */
	private static final Set<String> REQUEST_METHODS = Set.of("get_form_field", "get_form_field_cs", "get_cdata",
			"get_data", "get_header_field", "get_cookie");

	/** Method of HTTP requests (ABAP) that fills its changing parameter with all form fields (lower case). */
	private static final String REQUEST_FORM_FIELDS_METHOD = "get_form_fields";

	/** The parameter of {@link #REQUEST_FORM_FIELDS_METHOD} that receives the fields (lower case). */
	private static final String REQUEST_FORM_FIELDS_PARAMETER = "fields";

	/** Java methods whose result is outside data. */
	private static final Set<String> JAVA_SOURCE_METHODS = Set.of("readLine", "nextLine", "getParameter",
			"getHeader", "getQueryString");

	/** Not instantiable. */
	private TaintSourceRecognizer() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the sources of the node, each with the new reference of the variable it writes; the new
	 * references are stored in the state. Synthetic nodes and nodes without tokens have no sources.
	 */
	public static PairList<TaintGraphSource, TaintGraphReferenceBase> getSourceRelations(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state, MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TokenElementInfo element, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) {
		PairList<TaintGraphSource, TaintGraphReferenceBase> relations = new PairList<>();
		if (node.isSynthetic() || node.getTokens().isEmpty()) {
			return relations;
		}
		Set<String> taintedVariables;
		String description;
		switch (element.getLanguage()) {
		case ABAP:
			Optional<String> abapDescription = describeAbapSource(node.getTokens());
			if (abapDescription.isEmpty()) {
				return relations;
			}
			description = abapDescription.get();
			taintedVariables = getAbapTaintedVariables(node);
			break;
		case JAVA:
			if (!isJavaSource(node.getTokens())) {
				return relations;
			}
			description = "Outside data assigned to `" + TaintSinkRecognizer.VARIABLE_NAME_PLACEHOLDER + "`";
			taintedVariables = getWrittenVariables(node);
			break;
		default:
			return relations;
		}

		List<IToken> tokens = node.getTokens();
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(tokens, element, offsetTransformer,
				rawLineOffsetConverter);
		String sourceSsa = String.valueOf(tokens.get(0).getOffset());
		for (String variable : taintedVariables) {
			TaintGraphSource source = new TaintGraphSource(variable, sourceSsa, location,
					description.replace(TaintSinkRecognizer.VARIABLE_NAME_PLACEHOLDER, variable),
					state.getMethodIdentifier());
			relations.add(source, createReferenceForWrite(variable, state, ssaCreator, location));
		}
		return relations;
	}

	/**
	 * Stores and returns a new reference for a write of the variable: a copy of its current reference
	 * with a new single static assignment, or a new local variable.
	 */
	static TaintGraphReferenceBase createReferenceForWrite(String variable,
			MethodTaintGraphGenerationAnalysisState state, MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TextRegionLocation location) {
		TaintGraphReferenceBase newReference;
		if (state.containsReferenceFor(variable)) {
			newReference = state.getReferenceFor(variable).cloneWithNewSSA(ssaCreator.getNextSSA(), location);
		} else {
			newReference = new VariableTaintGraphReference(variable, ssaCreator.getNextSSA(), EReferenceType.LOCAL,
					location, state.getMethodIdentifier());
		}
		if (newReference.getType() == EReferenceType.FIELD) {
			state.putReferenceFor(((TaintGraphField) newReference).getSimpleFieldName(), newReference);
		} else {
			state.putReferenceFor(variable, newReference);
		}
		return newReference;
	}

	/** Returns the description of the ABAP source in the statement, if it is one. */
	private static Optional<String> describeAbapSource(List<IToken> tokens) {
		String first = lowerText(tokens, 0);
		String second = lowerText(tokens, 1);
		if (first.equals("parameters") || first.equals("select-options")) {
			return Optional.of("User input from selection screen field `" + TaintSinkRecognizer.VARIABLE_NAME_PLACEHOLDER
					+ "`");
		}
		if (first.equals("get") && second.equals("parameter")) {
			return Optional.of("SAP memory parameter read into `" + TaintSinkRecognizer.VARIABLE_NAME_PLACEHOLDER + "`");
		}
		if (first.equals("read") && second.equals("dataset")) {
			return Optional.of("File content read into `" + TaintSinkRecognizer.VARIABLE_NAME_PLACEHOLDER + "`");
		}
		Optional<AbapMethodCallRecognizer.MethodCallInfo> call = AbapMethodCallRecognizer.parse(tokens);
		if (call.isEmpty()) {
			return Optional.empty();
		}
		String methodName = call.get().getMethodName().toLowerCase(Locale.ROOT);
		if (UPLOAD_FUNCTIONS.contains(methodName)) {
			return Optional.of("Uploaded file content in `" + TaintSinkRecognizer.VARIABLE_NAME_PLACEHOLDER + "`");
		}
		if (REQUEST_METHODS.contains(methodName) || REQUEST_FORM_FIELDS_METHOD.equals(methodName)) {
			return Optional.of("HTTP request data in `" + TaintSinkRecognizer.VARIABLE_NAME_PLACEHOLDER + "`");
		}
		return Optional.empty();
	}

	/** Returns the variables (lower case) that the ABAP source statement of the node fills with outside data. */
	private static Set<String> getAbapTaintedVariables(ControlFlowNode node) {
		List<IToken> tokens = node.getTokens();
		String first = lowerText(tokens, 0);
		if (first.equals("parameters") || first.equals("select-options")) {
			return getWrittenVariables(node);
		}
		if (first.equals("get")) {
			return getVariableAfter(tokens, "field");
		}
		if (first.equals("read")) {
			return getVariableAfter(tokens, "into");
		}
		Set<String> variables = new LinkedHashSet<>();
		AbapMethodCallRecognizer.MethodCallInfo call = AbapMethodCallRecognizer.parse(tokens).get();
		String methodName = call.getMethodName().toLowerCase(Locale.ROOT);
		if (UPLOAD_FUNCTIONS.contains(methodName)) {
			addActualVariable(call.getChangingParameters(), UPLOAD_DATA_PARAMETER, node, variables);
		} else if (REQUEST_FORM_FIELDS_METHOD.equals(methodName)) {
			addActualVariable(call.getChangingParameters(), REQUEST_FORM_FIELDS_PARAMETER, node, variables);
		} else if (call.getAssignee() != null) {
			variables.add(call.getAssignee());
		}
		return variables;
	}

	/** Adds the written variable that is passed to the formal parameter, if any. */
	private static void addActualVariable(Map<String, String> actuals, String formal, ControlFlowNode node,
			Set<String> variables) {
		String actual = actuals.get(formal);
		if (actual == null) {
			return;
		}
		Set<String> written = getWrittenVariables(node);
		for (String word : actual.toLowerCase(Locale.ROOT).split(" ")) {
			if (written.contains(word)) {
				variables.add(word);
			}
		}
	}

	/** Returns the variable (lower case) after the first token with the given text (any case), if any. */
	private static Set<String> getVariableAfter(List<IToken> tokens, String text) {
		Set<String> variables = new LinkedHashSet<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getText().equalsIgnoreCase(text) && tokens.get(i + 1).getType() != ETokenType.DOT) {
				variables.add(tokens.get(i + 1).getText().toLowerCase(Locale.ROOT));
				break;
			}
		}
		return variables;
	}

	/** Returns whether the Java statement calls a method that returns outside data. */
	private static boolean isJavaSource(List<IToken> tokens) {
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && JAVA_SOURCE_METHODS.contains(tokens.get(i).getText())
					&& tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				return true;
			}
		}
		return false;
	}

	/** Returns the variables that the node defines or assigns. */
	private static Set<String> getWrittenVariables(ControlFlowNode node) {
		Set<String> variables = new LinkedHashSet<>();
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			if (write.getChangedVariable() != null) {
				variables.add(write.getChangedVariable());
			}
		}
		return variables;
	}

	/** Returns the text of the token at the index in lower case, or an empty string if there is none. */
	private static String lowerText(List<IToken> tokens, int index) {
		if (index >= tokens.size()) {
			return "";
		}
		return tokens.get(index).getText().toLowerCase(Locale.ROOT);
	}
}
