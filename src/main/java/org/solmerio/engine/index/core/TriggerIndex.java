package org.solmerio.engine.index.core;

import java.util.HashSet;

import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index for general saving the list trigger classes that should be executed at
 * the end of the next cycle. It currently only supports post analysis trigger.
 */
@Index(name = "trigger", options = { EStorageOption.NO_ROLLBACK })
public class TriggerIndex extends StringIndex implements IProjectIndex {

	/**
	 * All entries starting with this prefix is considered as used by the index
	 * itself.
	 */
	private static final String POSTREVISION_TRIGGER_LIST_KEY_PREFIX = "##post-revision-triggers##";

	/** Index name. */
	public static final String INDEX_NAME = "trigger";

	/** Constructor. @see StringIndex */
	public TriggerIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the set of trigger classes that should be started for the given
	 * revision state.
	 */
	@SuppressWarnings("unchecked")
	public HashSet<Class<? extends PostRevisionAnalysisTriggerBase>> getPostRevisionAnalysisTriggers(
			EAnalysisState analysisState) throws StorageException {
		// The raw store is read with a prefixed key, so these serialized sets sit next to ordinary
		// string values but are hidden from them.
		byte[] result = store
				.getWithString(createPostRevisionAnalysisStateKey(analysisState));
		if (result == null) {
			// A fresh mutable set is returned, so callers can add to it and store it back.
			return new HashSet<Class<? extends PostRevisionAnalysisTriggerBase>>();
		}

		return (HashSet<Class<? extends PostRevisionAnalysisTriggerBase>>) StorageUtils
				.deserialize(result);
	}

	/**
	 * Adds the given trigger to the list of triggers that should be started for
	 * the given analysis state.
	 */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
			Class<? extends PostRevisionAnalysisTriggerBase> postRevisionTriggerClass)
			throws StorageException {
		HashSet<Class<? extends PostRevisionAnalysisTriggerBase>> triggers = getPostRevisionAnalysisTriggers(
				analysisState);
		// Adding a class that is already registered leaves the set unchanged.
		triggers.add(postRevisionTriggerClass);
		store.putWithString(createPostRevisionAnalysisStateKey(analysisState),
				StorageUtils.serialize(triggers));
	}

	/** Returns the key used for storing a trigger for the given state. */
	private static String createPostRevisionAnalysisStateKey(
			EAnalysisState analysisState) {
		// Each analysis state gets its own key, made of the reserved prefix plus the state's
		// string form.
		return POSTREVISION_TRIGGER_LIST_KEY_PREFIX + analysisState.toString();
	}

	/** The prefix allows to filter internal keys. */
	@Override
	protected boolean isHiddenKey(String key) {
		// Keeps the serialized trigger sets out of regular key listings of this string index.
		return super.isHiddenKey(key)
				|| key.startsWith(POSTREVISION_TRIGGER_LIST_KEY_PREFIX);
	}
}
