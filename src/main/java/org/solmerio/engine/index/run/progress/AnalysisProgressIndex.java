package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index containing information about available analysis progress and its current state.
 */
@Index(name = AnalysisProgressIndex.INDEX_NAME)
public class AnalysisProgressIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "analysis-progress";

	/**
	 * Keys of the single-valued entries in this store; changing them orphans previously stored
	 * data.
	 */
	private static final String PROGRESS_KEY = "progress";
	private static final String ANALYSIS_STATE_KEY = "state";
	private static final String ANALYSIS_STATE_ETAG_KEY = "etag";
	private static final String ANALYSIS_STATE_ETAG_SALT_KEY = "etag-seed";

	/** Constructor. */
	public AnalysisProgressIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns currently stored analysis progress, or an empty list if none is stored.
	 */
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		// A missing entry deserializes to null, which the next line turns into an empty list.
		List<RevisionAnalysisProgress> progress = StorageUtils.deserialize(store.getWithString(PROGRESS_KEY));
		return CollectionUtils.emptyIfNull(progress);
	}

	/**
	 * Replaces all stored progress with the given ones. This also generates a new etag based on the given log entry
	 * representation, the etag salt and the new progress.
	 *
	 * @param newestLogEntryRepresentation
	 *            a string representing the newest log entries in the repository, included in the etag computation.
	 */
	public void setProgress(List<RevisionAnalysisProgress> progress, String newestLogEntryRepresentation)
			throws StorageException {

		// Copied into an ArrayList so a serializable concrete list is stored whatever list type
		// the caller passes.
		store.putWithString(PROGRESS_KEY, StorageUtils.serialize(new ArrayList<>(progress)));

		// The etag covers the log representation, the salt and each commit with its work done, so
		// any change in these yields a new etag. Including the salt makes the etag change after a
		// rollback even when the progress itself comes out identical.
		StringBuilder builder = new StringBuilder(newestLogEntryRepresentation);
		builder.append(getETagSalt());
		for (RevisionAnalysisProgress analysisProgress : progress) {
			builder.append(analysisProgress.getCommit().toString()).append(analysisProgress.getWorkDone());
		}
		String etag = Digester.createMD5Digest(builder.toString());
		store.putWithString(ANALYSIS_STATE_ETAG_KEY, StringUtils.stringToBytes(etag));
	}

	/**
	 * Loads and returns the ETag "salt", a random string modified on every rollback. If the salt is missing, a new salt
	 * is generated and returned.
	 */
	private String getETagSalt() throws StorageException {
		byte[] salt = store.getWithString(ANALYSIS_STATE_ETAG_SALT_KEY);
		// The first call on a fresh store creates and persists the salt, so later calls return the
		// same value until a rollback.
		if (salt == null) {
			salt = updateETagSalt();
		}
		return StringUtils.bytesToString(salt);
	}

	private byte[] updateETagSalt() throws StorageException {
		// A 20-character random string that is replaced on every rollback.
		byte[] salt = StringUtils.stringToBytes(StringUtils.randomString(20));
		store.putWithString(ANALYSIS_STATE_ETAG_SALT_KEY, salt);
		return salt;
	}

	/**
	 * Returns the current state of the analysis. If no state is stored, {@link EAnalysisState#INITIAL_ANALYSIS} is
	 * returned.
	 */
	public EAnalysisState getAnalysisState() throws StorageException {
		byte[] value = store.getWithString(ANALYSIS_STATE_KEY);
		// A missing or empty value means no state was ever set.
		if (value == null || value.length < 1) {
			return EAnalysisState.INITIAL_ANALYSIS;
		}
		// The state is stored as its ordinal in one byte, so reordering or inserting enum
		// constants changes how existing data is read.
		return EAnalysisState.values()[value[0]];
	}

	/**
	 * Returns the ETag for the analysis state, or an empty string if none is stored. The ETag is changed on every
	 * analysis progress update.
	 */
	public String getAnalysisStateEtag() throws StorageException {
		byte[] value = store.getWithString(ANALYSIS_STATE_ETAG_KEY);
		return StringUtils.emptyIfNull(StringUtils.bytesToString(value));
	}

	/** Sets the analysis state to the given value. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		// Stores the ordinal in a single byte; see getAnalysisState for the matching decoding.
		store.putWithString(ANALYSIS_STATE_KEY, new byte[] { (byte) state.ordinal() });
	}

	/**
	 * Rollback the analysis state.
	 * <ul>
	 * <li>set to initial analysis if any branch is rolled back to timestamp 0</li>
	 * <li>set to rollback analysis if we previously were in live analysis</li>
	 * <li>set to history analysis in all other cases</li>
	 * </ul>
	 * Furthermore modifies the ETag "salt".
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// A rollback of any branch to timestamp 0 discards all analysis, so the state restarts as
		// initial analysis.
		if (timestampByBranch.values().contains(0L)) {
			setAnalysisState(EAnalysisState.INITIAL_ANALYSIS);
		} else {
			setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(getAnalysisState()));
		}
		// Changes the salt so that the next etag differs from any etag issued before the rollback.
		updateETagSalt();
	}
}
