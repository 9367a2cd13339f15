/*
 * Maps a language to its data flow, def-use and condition heuristics through three static
 * switches. Each switch handles exactly the four languages in SUPPORTED_LANGUAGES and throws
 * IllegalArgumentException for any other, so callers can test supportsLanguage first. A condition
 * heuristic is built on the def-use heuristic of the same language, so that one must be created
 * first and passed in, as DataFlowContext does.
 */
package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.heuristics.abap.AbapConditionHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.abap.AbapDataFlowHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.abap.AbapDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeConditionHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CppConditionHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CppDataFlowHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CppDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.cs.CsDataFlowHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.cs.CsDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDefUseHeuristic;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the data flow, def-use and condition heuristics for the supported languages. */
public final class DataFlowHeuristicFactory {

	/** The languages with data flow heuristics. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS,
			ELanguage.ABAP, ELanguage.CPP);

	/** Not instantiable. */
	private DataFlowHeuristicFactory() {
		// Throwing here also stops instantiation from inside the class or through reflection,
		// which the private modifier alone does not.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the language has data flow heuristics. */
	public static boolean supportsLanguage(ELanguage language) {
		// EnumSet.contains returns false for null, so a null language counts as unsupported here,
		// while the create methods fail on it.
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/** Creates the data flow heuristic for the language. */
	public static IDataFlowHeuristic createDataFlowHeuristic(ELanguage language, ILogger logger) {
		// A null language makes this switch throw NullPointerException rather than
		// IllegalArgumentException.
		switch (language) {
		case JAVA:
			return new JavaDataFlowHeuristic();
		case CS:
			return new CsDataFlowHeuristic();
		case ABAP:
			// Only the ABAP data flow heuristic receives the logger.
			return new AbapDataFlowHeuristic(logger);
		case CPP:
			return new CppDataFlowHeuristic();
		default:
			throw new IllegalArgumentException("No data flow heuristic for " + language);
		}
	}

	/** Creates the def-use heuristic for the language. */
	public static IDefUseHeuristic createDefUseHeuristic(ELanguage language, ILogger logger) {
		// Each call returns a new instance, so each DataFlowContext keeps its own scopes of known
		// variables.
		switch (language) {
		case JAVA:
			return new JavaDefUseHeuristic(logger);
		case CS:
			return new CsDefUseHeuristic(logger);
		case ABAP:
			return new AbapDefUseHeuristic(logger);
		case CPP:
			return new CppDefUseHeuristic(logger);
		default:
			throw new IllegalArgumentException("No def-use heuristic for " + language);
		}
	}

	/** Creates the condition heuristic for the language. */
	public static IConditionHeuristic createConditionHeuristic(ELanguage language, IDefUseHeuristic defUseHeuristic) {
		// Java and C# share one C-like heuristic with the same null-check pattern and differ only
		// in the type-test token: instanceof for Java, is for C#.
		switch (language) {
		case JAVA:
			return new CLikeConditionHeuristic(defUseHeuristic, CLikeConditionHeuristic.NULL_CHECK_PATTERN,
					ETokenType.INSTANCEOF);
		case CS:
			return new CLikeConditionHeuristic(defUseHeuristic, CLikeConditionHeuristic.NULL_CHECK_PATTERN,
					ETokenType.IS);
		case ABAP:
			return new AbapConditionHeuristic(defUseHeuristic);
		case CPP:
			return new CppConditionHeuristic(defUseHeuristic);
		default:
			throw new IllegalArgumentException("No condition heuristic for " + language);
		}
	}
}
