package org.solmerio.engine.index.run;

import java.util.Set;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;

/**
 * Registry storing all triggers to be executed after revision analysis. This
 * registry encapsulates the mapping of when certain triggers have to be
 * executed (e.g. after initial analysis).
 * <p/>
 * Before the trigger registry can be used, all triggers need to be registered
 * explicitly.
 */
public class PostRevisionAnalysisTriggerRegistry {

	/** Singleton instance of this registry. */
	private static PostRevisionAnalysisTriggerRegistry instance;

	/** Mapping from analysis state to triggers to be executed. */
	private final SetMap<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> triggerMap = new SetMap<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>>();

	/** Private constructor for singleton pattern. */
	private PostRevisionAnalysisTriggerRegistry() {
	}

	/** Returns singleton instance of this registry. */
	public static synchronized PostRevisionAnalysisTriggerRegistry getInstance() {
		// getInstance is synchronized, so concurrent first calls still create only one registry.
		if (instance == null) {
			instance = new PostRevisionAnalysisTriggerRegistry();
		}
		return instance;
	}

	/** Returns all trigges for a given {@link EAnalysisState}. */
	public UnmodifiableCollection<Class<? extends PostRevisionAnalysisTriggerBase>> getTriggers(
			EAnalysisState state) {
		Set<Class<? extends PostRevisionAnalysisTriggerBase>> triggers = triggerMap
				.getCollection(state);
		// A state with no registered triggers yields an empty collection instead of null.
		if (triggers == null) {
			return CollectionUtils.emptyList();
		}
		// Callers get a read-only view, so registration can only happen through registerTrigger.
		return CollectionUtils.asUnmodifiable(triggers);
	}

	/** Registeres trigger for a given {@link EAnalysisState}. */
	public void registerTrigger(
			Class<? extends PostRevisionAnalysisTriggerBase> triggerClass,
			EAnalysisState state) {
		// The map holds a set per state, so registering the same class twice for one state keeps a
		// single entry.
		triggerMap.add(state, triggerClass);
	}
}
