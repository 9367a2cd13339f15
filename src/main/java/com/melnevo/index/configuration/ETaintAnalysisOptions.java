package com.melnevo.index.configuration;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Options of the taint analysis. Each option is read by one or more of the analysis runners (the
 * taint graph generation and the taint findings analysis), given by their simple class names.
 */
public enum ETaintAnalysisOptions {

	/**
	 * Tracks the changes of fields by called methods also for fields that the analyzed method does
	 * not reference.
	 */
	SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS(Runners.GRAPH_GENERATION),

	/** Stores the partial taint graph of a method if its generation is aborted (e.g. on timeout). */
	STORE_PARTIAL_GRAPH_ON_ABORT(Runners.GRAPH_GENERATION),

	/** Gives all references the same single static assignment index instead of one per assignment. */
	NO_SINGLE_STATIC_ASSIGNMENT(Runners.GRAPH_GENERATION),

	/** Ignores the edges that return from the end of a loop body to the loop head. */
	IGNORE_LOOP_RETURN_EDGES(Runners.GRAPH_GENERATION),

	/** Assumes that methods without known implementation do not propagate taints. */
	ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS(Runners.FINDINGS),

	/** Assumes that calls of SAP library methods do not propagate taints. */
	IGNORE_CALLS_TO_SAP_LIBRARY(Runners.GRAPH_GENERATION, Runners.FINDINGS);

	/** The simple names of the runners that read the option. */
	private final Set<String> runnerNames;

	/** Constructor. */
	ETaintAnalysisOptions(String... runnerNames) {
		this.runnerNames = Set.of(runnerNames);
	}

	/** Returns the options among the given ones that the given runner class reads. */
	public static EnumSet<ETaintAnalysisOptions> filterOptionsFor(Class<?> runnerClass,
			Collection<ETaintAnalysisOptions> options) {
		EnumSet<ETaintAnalysisOptions> result = EnumSet.noneOf(ETaintAnalysisOptions.class);
		for (ETaintAnalysisOptions option : options) {
			if (option.runnerNames.contains(runnerClass.getSimpleName())) {
				result.add(option);
			}
		}
		return result;
	}

	/** The simple names of the runners. */
	private static final class Runners {

		/** The runner that generates the taint graphs of methods. */
		private static final String GRAPH_GENERATION = "MethodTaintGraphGenerationAnalysisRunner";

		/** The runner that creates the taint findings from the graphs. */
		private static final String FINDINGS = "TaintAnalysisRunner";
	}
}
