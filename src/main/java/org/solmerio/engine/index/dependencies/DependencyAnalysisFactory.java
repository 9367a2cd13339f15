/*
 * Picks the dependency-analysis implementation for a language: each create method maps an
 * ELanguage to a new extractor or strategy instance and falls back to a no-op or default one for
 * languages it does not list. The project module analyzers are instead one shared set built once
 * at class load, which isProjectModule queries. The methods keep no state between calls and can be
 * called in any order.
 */
package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.dependencies.abap.AbapDependencyExtractor;
import org.solmerio.engine.index.dependencies.abap.AbapTypeExtractor;
import org.solmerio.engine.index.dependencies.abap.ddic.AbapDdicDependencyExtractor;
import org.solmerio.engine.index.dependencies.abap.ddic.AbapDdicTypeExtractor;
import org.solmerio.engine.index.dependencies.cpp.CppDependencyExtractor;
import org.solmerio.engine.index.dependencies.cpp.CppTypeExtractor;
import org.solmerio.engine.index.dependencies.cs.CsDependencyExtractor;
import org.solmerio.engine.index.dependencies.cs.CsTypeExtractor;
import org.solmerio.engine.index.dependencies.cs.VisualStudioProjectModuleAnalyzer;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewDependencyExtractor;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewTypeExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextDependencyExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextTypeExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextVariableWriteDependencyStrategy;
import org.solmerio.engine.index.dependencies.java.JavaDependencyExtractor;
import org.solmerio.engine.index.dependencies.java.JavaTypeExtractor;
import org.solmerio.engine.index.dependencies.javascript.JavascriptDependencyExtractor;
import org.solmerio.engine.index.dependencies.javascript.JavascriptTypeExtractor;
import org.solmerio.engine.index.dependencies.kotlin.KotlinTypeExtractor;
import org.solmerio.engine.index.dependencies.matlab.MatlabDependencyExtractor;
import org.solmerio.engine.index.dependencies.matlab.MatlabTypeExtractor;
import org.solmerio.engine.index.dependencies.php.PhpDependencyExtractor;
import org.solmerio.engine.index.dependencies.php.PhpTypeExtractor;
import org.solmerio.engine.index.dependencies.python.PythonDependencyExtractor;
import org.solmerio.engine.index.dependencies.python.PythonTypeExtractor;
import org.solmerio.engine.index.dependencies.simulink.SimulinkDependencyExtractor;
import org.solmerio.engine.index.dependencies.simulink.SimulinkTypeExtractor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Static Factory methods for dependency analysis engine classes.
 */
public class DependencyAnalysisFactory {

	/**
	 * Only these two languages get the nearest-neighbor filtering. Every other language, including
	 * null, which EnumSet.contains simply reports as absent, gets the default strategy.
	 */
	private static final EnumSet<ELanguage> NEAREST_NEIGHBOR_FILTERING_STRATEGY_LANGUAGES = EnumSet
			.of(ELanguage.CPP, ELanguage.JAVA);

	/**
	 * Built once and handed out unchanged by getProjectModuleAnalyzers, so every caller shares
	 * this one analyzer instance.
	 */
	private static final UnmodifiableSet<IProjectModuleAnalyzer> PROJECT_MODULE_ANALYZERS = CollectionUtils
			.asUnmodifiableHashSet((new VisualStudioProjectModuleAnalyzer()));

	/**
	 * Avoid construction.
	 */
	private DependencyAnalysisFactory() {
		//nothing to do
	}

	/**
	 * Creates a type extractor for the given language.
	 */
	public static ITypeExtractor createTypeExtractor(ELanguage language) {
		// Each call builds a fresh extractor. A null language makes the switch throw
		// NullPointerException. Any language not listed, for example one without a case here, gets
		// a FakeTypeExtractor.
		switch (language) {
		case JAVA:
			return new JavaTypeExtractor();
		case CS:
			return new CsTypeExtractor();
		case ABAP:
			return new AbapTypeExtractor();
		case ABAP_DDIC:
			return new AbapDdicTypeExtractor();
		case CPP:
			return new CppTypeExtractor();
		case JAVASCRIPT:
			return new JavascriptTypeExtractor();
		case MATLAB:
			return new MatlabTypeExtractor();
		case PHP:
			return new PhpTypeExtractor();
		case HANA_VIEW:
			return new HanaViewTypeExtractor();
		case IEC61131:
			return new StructuredTextTypeExtractor();
		case PYTHON:
			return new PythonTypeExtractor();
		case KOTLIN:
			return new KotlinTypeExtractor();
		case SIMULINK:
			return new SimulinkTypeExtractor();
		default:
			return new FakeTypeExtractor();
		}
	}

	/**
	 * Creates a dependency extractor for the given language.
	 */
	public static IDependencyExtractor createDependencyExtractor(ELanguage language) {
		// Unlike createTypeExtractor, KOTLIN has no case here, so it and every other unlisted
		// language get an EmptyDependencyExtractor.
		switch (language) {
		case JAVA:
			return new JavaDependencyExtractor();
		case CS:
			return new CsDependencyExtractor();
		case ABAP:
			return new AbapDependencyExtractor();
		case ABAP_DDIC:
			return new AbapDdicDependencyExtractor();
		case CPP:
			return new CppDependencyExtractor();
		case JAVASCRIPT:
			return new JavascriptDependencyExtractor();
		case MATLAB:
			return new MatlabDependencyExtractor();
		case PHP:
			return new PhpDependencyExtractor();
		case HANA_VIEW:
			return new HanaViewDependencyExtractor();
		case IEC61131:
			return new StructuredTextDependencyExtractor();
		case PYTHON:
			return new PythonDependencyExtractor();
		case SIMULINK:
			return new SimulinkDependencyExtractor();
		default:
			return new EmptyDependencyExtractor();
		}
	}

	/**
	 * Creates a variable write dependency strategy for the given language.
	 */
	public static IVariableWriteDependencyStrategy createVariableWriteDependencyStrategy(ELanguage language) {
		// Only IEC61131 has its own strategy. All other languages receive the same shared NOP
		// constant rather than a new object.
		switch (language) {
		case IEC61131:
			return new StructuredTextVariableWriteDependencyStrategy();
		default:
			return IVariableWriteDependencyStrategy.NOP;
		}
	}

	/** Creates the appropriate file dependency filtering strategy for the given language. */
	public static IFileDependencyFilteringStrategy createTypeDependencyMappingStrategy(ELanguage language) {
		// For example, JAVA yields a NearestNeighborFileDependencyFilteringStrategy, while PYTHON
		// yields the default strategy, whose filterDependencies returns the given collection
		// unchanged.
		if (NEAREST_NEIGHBOR_FILTERING_STRATEGY_LANGUAGES.contains(language)) {
			return new NearestNeighborFileDependencyFilteringStrategy();
		}
		return new DefaultFileDependencyFilteringStrategy();
	}

	/** Returns all known project module analyzers. */
	public static Set<IProjectModuleAnalyzer> getProjectModuleAnalyzers() {
		return PROJECT_MODULE_ANALYZERS;
	}

	/** Check if the given uniform path represents a project module */
	public static boolean isProjectModule(String uniformPath) {
		// The analyzers filter collections of keys, so the single path is wrapped in a one-element
		// set.
		Set<String> keys = new HashSet<>(Arrays.asList(uniformPath));
		Set<String> filteredKeys = new HashSet<>();
		Set<IProjectModuleAnalyzer> projectModuleAnalyzers = getProjectModuleAnalyzers();

		// Each analyzer returns the keys it recognizes, and the results are merged. With the
		// single analyzer registered above, the answer depends only on the
		// VisualStudioProjectModuleAnalyzer.
		for (IProjectModuleAnalyzer projectModuleAnalyzer : projectModuleAnalyzers) {
			filteredKeys.addAll(projectModuleAnalyzer.filterKeys(keys));
		}
		// The path counts as a project module if at least one analyzer kept it. If every analyzer
		// returns an empty set, the result is false.
		return !filteredKeys.isEmpty();
	}

}
