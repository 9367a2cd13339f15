package org.solmerio.engine.index.run.progress;

import java.util.EnumSet;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Possible states of the analysis. */
@ExportToJavaScript
public enum EAnalysisState {

	/** Initial analysis to get initial report of a project. */
	INITIAL_ANALYSIS,

	/** Analysis of historic commits. */
	HISTORY_ANALYSIS,

	/** Analyzing live, i.e. also new commits. */
	LIVE_ANALYSIS,

	/** Analysis is in rollback state, i.e. history analysis due to performed rollback. */
	ROLLBACK_ANALYSIS;

	/** Every analysis state that is considered an intermediate result. */
	public static final EnumSet<EAnalysisState> INTERMEDIATE_ANALYSIS_STATES = EnumSet.of(HISTORY_ANALYSIS,
			ROLLBACK_ANALYSIS);

	/**
	 * Returns the analysis state after a rollback.
	 * <ul>
	 * <li>rollback analysis if we previously were in live analysis</li>
	 * <li>history analysis in all other cases</li>
	 * </ul>
	 */
	public static EAnalysisState getAnalysisStateAfterRollback(EAnalysisState preRollbackState) {
		// Only a branch that was already live is marked as rolling back; one still catching up
		// stays in history analysis.
		if (preRollbackState == EAnalysisState.LIVE_ANALYSIS) {
			return EAnalysisState.ROLLBACK_ANALYSIS;
		}

		return HISTORY_ANALYSIS;
	}
}
