/*
 * Checks the names of code elements against per-language patterns and writes the resulting
 * findings to a findings index. Configuration calls one setter per language, and each setter
 * forwards its eight pattern attributes to the matching analyzer field. Process then loads the
 * token elements of the added or changed paths. Each analyzer that has patterns checks the
 * elements of its own language, and all findings are merged by path. Findings of deleted paths are
 * removed, and one list per changed path is written into a single shared partition. An analyzer
 * whose setter never ran has no patterns and is skipped.
 */
package com.melnevo.index.naming;

import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes naming convention findings with the Melnevo index.
 */
@ASolmeRioProcessor(description = "Checks the names of code elements against the configured naming conventions.")
public class NamingConventionSynchronizer extends ContentIndexInputProcessorBase {

	/** The partition of the findings index holding the naming convention findings. */
	private static final String FINDINGS_PARTITION = "naming-conventions";

	/**
	 * The parameter names equal the lower-cased ELanguage names, as written by the naming convention configuration;
	 * each has one attribute per {@link ENamingConventionTokenClass} holding its pattern.
	 */
	private final NamingConventionAnalyzer oscriptAnalyzer = new NamingConventionAnalyzer(ELanguage.OSCRIPT);

	/**
	 * Each analyzer is held in its own field so that its setter can configure it and allAnalyzers
	 * can run it; Gosu, like OScript and Matlab, uses the base analyzer given only a language.
	 */
	private final NamingConventionAnalyzer gosuAnalyzer = new NamingConventionAnalyzer(ELanguage.GOSU);

	/**
	 * Java gets the C-like analyzer with an explicit language, while the C++, C#, JavaScript and
	 * PHP analyzers below are built without a language argument.
	 */
	private final NamingConventionAnalyzer javaAnalyzer = new CLikeNamingConventionAnalyzer(ELanguage.JAVA);

	private final NamingConventionAnalyzer cppAnalyzer = new CppNamingConventionAnalyzer();

	private final NamingConventionAnalyzer csAnalyzer = new CsNamingConventionAnalyzer();

	private final NamingConventionAnalyzer javascriptAnalyzer = new JavaScriptNamingConventionAnalyzer();

	private final NamingConventionAnalyzer matlabAnalyzer = new NamingConventionAnalyzer(ELanguage.MATLAB);

	private final NamingConventionAnalyzer phpAnalyzer = new PhpNamingConventionAnalyzer();

	/**
	 * Field initializers run in declaration order, so this list must stay below the analyzer
	 * fields; placed above them it would receive nulls and List.of would throw
	 * NullPointerException. This order is also the order in which one path's findings are appended
	 * in process.
	 */
	private final List<NamingConventionAnalyzer> allAnalyzers = List.of(
			oscriptAnalyzer,
			gosuAnalyzer,
			javaAnalyzer,
			cppAnalyzer,
			csAnalyzer,
			javascriptAnalyzer,
			matlabAnalyzer,
			phpAnalyzer);

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** Sets the OScript patterns. */
	@ASolmeRioParameter(name = "oscript", maxOccurrences = 1, description = "The OScript naming conventions.")
	public void setOScriptPatterns(@ASolmeRioAttribute(name = "modules") String modules,
			@ASolmeRioAttribute(name = "types") String types, @ASolmeRioAttribute(name = "methods") String methods,
			@ASolmeRioAttribute(name = "parameters") String parameters,
			@ASolmeRioAttribute(name = "attributes") String attributes,
			@ASolmeRioAttribute(name = "global-variables") String globalVariables,
			@ASolmeRioAttribute(name = "local-variables") String localVariables,
			@ASolmeRioAttribute(name = "constants") String constants) {
		// The eight arguments are passed positionally, so their order must match the order of the
		// ENamingConventionTokenClass constants: modules goes to the first constant and constants
		// to the eighth.
		setPatterns(oscriptAnalyzer, modules, types, methods, parameters, attributes, globalVariables,
				localVariables, constants);
	}

	/** Sets the Gosu patterns. */
	@ASolmeRioParameter(name = "gosu", maxOccurrences = 1, description = "The Gosu naming conventions.")
	public void setGosuPatterns(@ASolmeRioAttribute(name = "modules") String modules,
			@ASolmeRioAttribute(name = "types") String types, @ASolmeRioAttribute(name = "methods") String methods,
			@ASolmeRioAttribute(name = "parameters") String parameters,
			@ASolmeRioAttribute(name = "attributes") String attributes,
			@ASolmeRioAttribute(name = "global-variables") String globalVariables,
			@ASolmeRioAttribute(name = "local-variables") String localVariables,
			@ASolmeRioAttribute(name = "constants") String constants) {
		// The same positional mapping applies as for OScript; swapping two arguments would
		// silently give a pattern to the wrong token class.
		setPatterns(gosuAnalyzer, modules, types, methods, parameters, attributes, globalVariables, localVariables,
				constants);
	}

	/** Sets the Java patterns. */
	@ASolmeRioParameter(name = "java", maxOccurrences = 1, description = "The Java naming conventions.")
	public void setJavaPatterns(@ASolmeRioAttribute(name = "modules") String modules,
			@ASolmeRioAttribute(name = "types") String types, @ASolmeRioAttribute(name = "methods") String methods,
			@ASolmeRioAttribute(name = "parameters") String parameters,
			@ASolmeRioAttribute(name = "attributes") String attributes,
			@ASolmeRioAttribute(name = "global-variables") String globalVariables,
			@ASolmeRioAttribute(name = "local-variables") String localVariables,
			@ASolmeRioAttribute(name = "constants") String constants) {
		setPatterns(javaAnalyzer, modules, types, methods, parameters, attributes, globalVariables, localVariables,
				constants);
	}

	/** Sets the C++ patterns. */
	@ASolmeRioParameter(name = "cpp", maxOccurrences = 1, description = "The C++ naming conventions.")
	public void setCppPatterns(@ASolmeRioAttribute(name = "modules") String modules,
			@ASolmeRioAttribute(name = "types") String types, @ASolmeRioAttribute(name = "methods") String methods,
			@ASolmeRioAttribute(name = "parameters") String parameters,
			@ASolmeRioAttribute(name = "attributes") String attributes,
			@ASolmeRioAttribute(name = "global-variables") String globalVariables,
			@ASolmeRioAttribute(name = "local-variables") String localVariables,
			@ASolmeRioAttribute(name = "constants") String constants) {
		setPatterns(cppAnalyzer, modules, types, methods, parameters, attributes, globalVariables, localVariables,
				constants);
	}

	/** Sets the C# patterns. */
	@ASolmeRioParameter(name = "cs", maxOccurrences = 1, description = "The C# naming conventions.")
	public void setCsPatterns(@ASolmeRioAttribute(name = "modules") String modules,
			@ASolmeRioAttribute(name = "types") String types, @ASolmeRioAttribute(name = "methods") String methods,
			@ASolmeRioAttribute(name = "parameters") String parameters,
			@ASolmeRioAttribute(name = "attributes") String attributes,
			@ASolmeRioAttribute(name = "global-variables") String globalVariables,
			@ASolmeRioAttribute(name = "local-variables") String localVariables,
			@ASolmeRioAttribute(name = "constants") String constants) {
		setPatterns(csAnalyzer, modules, types, methods, parameters, attributes, globalVariables, localVariables,
				constants);
	}

	/** Sets the JavaScript patterns. */
	@ASolmeRioParameter(name = "javascript", maxOccurrences = 1, description = "The JavaScript naming conventions.")
	public void setJavaScriptPatterns(@ASolmeRioAttribute(name = "modules") String modules,
			@ASolmeRioAttribute(name = "types") String types, @ASolmeRioAttribute(name = "methods") String methods,
			@ASolmeRioAttribute(name = "parameters") String parameters,
			@ASolmeRioAttribute(name = "attributes") String attributes,
			@ASolmeRioAttribute(name = "global-variables") String globalVariables,
			@ASolmeRioAttribute(name = "local-variables") String localVariables,
			@ASolmeRioAttribute(name = "constants") String constants) {
		setPatterns(javascriptAnalyzer, modules, types, methods, parameters, attributes, globalVariables,
				localVariables, constants);
	}

	/** Sets the Matlab patterns. */
	@ASolmeRioParameter(name = "matlab", maxOccurrences = 1, description = "The Matlab naming conventions.")
	public void setMatlabPatterns(@ASolmeRioAttribute(name = "modules") String modules,
			@ASolmeRioAttribute(name = "types") String types, @ASolmeRioAttribute(name = "methods") String methods,
			@ASolmeRioAttribute(name = "parameters") String parameters,
			@ASolmeRioAttribute(name = "attributes") String attributes,
			@ASolmeRioAttribute(name = "global-variables") String globalVariables,
			@ASolmeRioAttribute(name = "local-variables") String localVariables,
			@ASolmeRioAttribute(name = "constants") String constants) {
		setPatterns(matlabAnalyzer, modules, types, methods, parameters, attributes, globalVariables, localVariables,
				constants);
	}

	/** Sets the PHP patterns. */
	@ASolmeRioParameter(name = "php", maxOccurrences = 1, description = "The PHP naming conventions.")
	public void setPhpPatterns(@ASolmeRioAttribute(name = "modules") String modules,
			@ASolmeRioAttribute(name = "types") String types, @ASolmeRioAttribute(name = "methods") String methods,
			@ASolmeRioAttribute(name = "parameters") String parameters,
			@ASolmeRioAttribute(name = "attributes") String attributes,
			@ASolmeRioAttribute(name = "global-variables") String globalVariables,
			@ASolmeRioAttribute(name = "local-variables") String localVariables,
			@ASolmeRioAttribute(name = "constants") String constants) {
		// These patterns reach the PhpNamingConventionAnalyzer, whose overrides choose the token
		// class per token; for example, a global constant is checked against the constants
		// pattern, not the global-variables one.
		setPatterns(phpAnalyzer, modules, types, methods, parameters, attributes, globalVariables, localVariables,
				constants);
	}

	/** Sets the patterns of one analyzer, in the order of the {@link ENamingConventionTokenClass} constants. */
	private static void setPatterns(NamingConventionAnalyzer analyzer, String... patterns) {
		// values() returns the constants in declaration order, which yields the position-to-class
		// mapping. The loop runs to patterns.length, so passing more patterns than there are
		// constants throws ArrayIndexOutOfBoundsException, and passing fewer leaves the remaining
		// classes without a setPattern call.
		ENamingConventionTokenClass[] tokenClasses = ENamingConventionTokenClass.values();
		for (int i = 0; i < patterns.length; i++) {
			analyzer.setPattern(tokenClasses[i], patterns[i]);
		}
	}

	/**
	 * Runs once per content delta; it returns null because the Void return type admits no other
	 * value.
	 */
	@Override
	public Void process() throws SolmeRioException {
		// Only paths added or changed in this delta are analyzed; unchanged files keep the
		// findings they already have.
		List<String> scope = contentDelta.getAddedOrChangedKeysAsStrings();
		// Elements of every language for the scoped paths are loaded once and shared by all
		// analyzers, each filtering out its own.
		List<TokenElementInfo> allElements = contentIndex.getValues(scope);
		// The map is keyed by path, so findings from several analyzers for the same file collect
		// in one list; a path with two findings from one analyzer and one from another ends up
		// with three entries.
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (NamingConventionAnalyzer namingConventionAnalyzer : allAnalyzers) {
			findings.addAll(analyzeNamingConventions(allElements, namingConventionAnalyzer));
		}
		// All languages are synchronized together under the single "naming-conventions" partition, so
		// one analyzer's findings must not be written separately.
		findingsIndex.removeFindings(FINDINGS_PARTITION, contentDelta.getDeletedKeysAsStrings());
		// Every path in scope gets an entry, even with no findings, so a changed file whose names
		// now all match is written with an empty list rather than left out.
		PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
		for (String path : scope) {
			// A fresh ArrayList is built because the pair list's value type is ArrayList;
			// getCollectionOrEmpty supplies the empty case for paths that no analyzer reported.
			values.add(path, new ArrayList<>(findings.getCollectionOrEmpty(path)));
		}
		// Deleted paths were removed just before this write, and the schema is read from the
		// schema index on each call.
		findingsIndex.setFindings(FINDINGS_PARTITION, values, schemaIndex.getFindingsSchema());
		return null;
	}

	/**
	 * Runs one analyzer over the shared element list and returns its findings keyed by path.
	 */
	private static ListMap<String, IndexFinding> analyzeNamingConventions(List<TokenElementInfo> allElements,
			NamingConventionAnalyzer analyzer) {
		ELanguage language = analyzer.getLanguage();
		// An analyzer that no setter gave patterns reports nothing, so an unconfigured language
		// costs neither filtering nor analysis.
		if (!analyzer.hasPatterns()) {
			return new ListMap<>();
		}
		// Token elements are filtered by their own language, so each analyzer sees only the
		// elements of its language.
		List<TokenElementInfo> elements = CollectionUtils.filter(allElements,
				tokenElementInfo -> tokenElementInfo.getLanguage() == language);
		// performAnalysis must come before getFindings, because the findings are read from the
		// analyzer's own state rather than returned by the analysis call.
		analyzer.performAnalysis(elements);
		return analyzer.getFindings();
	}
}
