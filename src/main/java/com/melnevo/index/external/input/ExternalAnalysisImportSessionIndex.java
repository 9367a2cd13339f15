package com.melnevo.index.external.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index with mapping for a given session identifier its import infos and the
 * commit information.
 *
 * Values are grouped as follows:
 *
 * <ul>
 * <li>session id and uniform path: map to the
 * {@link ExternalAnalysisImportInfos} of that path in the session.
 * <li>commit key: map from a commit to session id
 * <li>session id: map from a session id to {@link ExternalAnalysisSessionInfo}
 * <li>{@link #ALL_SESSIONS_KEY}: list of all session ids
 * </ul>
 */
@Index(name = ExternalAnalysisImportSessionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class ExternalAnalysisImportSessionIndex extends SessionBasedIndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "external-analysis-session";

	// The '#' characters keep this key apart from generated session ids, which always start with
	// "S".
	private static final String ALL_SESSIONS_KEY = "##all-sessions##";

	/**
	 * Constructor passing store to super class to allow access and modification
	 * actions.
	 */
	public ExternalAnalysisImportSessionIndex(IStore store) {
		super(store);
	}

	/**
	 * Gets the session id related to the given {@link CommitDescriptor}.
	 */
	public String getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		return StringUtils.bytesToString(store.get(commitKey(commit)));
	}

	/** Creates a new session and returns the session information. */
	public ExternalAnalysisSessionInfo createSessionInfoForCommit(CommitDescriptor commit, String username,
			String message, String partition, boolean moveToLastCommit) throws StorageException {
		// The class-wide lock makes the uniqueness check, id generation and commit claim one step,
		// so two sessions never claim the same commit.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			ensureSessionIsUnique(commit);

			// A UUID clash is unlikely, but the loop makes sure an existing session info is never
			// overwritten.
			String sessionId = generateSessionId();
			while (store.getWithString(sessionId) != null) {
				sessionId = generateSessionId();
			}
			store.put(commitKey(commit), StringUtils.stringToBytes(sessionId));

			ExternalAnalysisSessionInfo sessionInfo = new ExternalAnalysisSessionInfo(sessionId, commit, username,
					message, partition, moveToLastCommit);
			// This also adds the id to the all-sessions list, so the session shows up in
			// getAllSessionIds.
			setSessionInfo(sessionId, sessionInfo);
			return sessionInfo;
		}
	}

	/** Generates a new Melnevo session id. */
	private static String generateSessionId() {
		return "S" + UUID.randomUUID().toString();
	}

	/** Returns {@link ExternalAnalysisSessionInfo} for this session. */
	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(sessionId)));
	}

	/** Sets {@link ExternalAnalysisSessionInfo} for this session. */
	public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo sessionInfo) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.putWithString(sessionId, StorageUtils.serialize(sessionInfo));

			// The list is stored as a whole, so each change reads, edits and rewrites it under the
			// lock; the set prevents duplicate ids when a session info is updated.
			Set<String> newSessionIds = new HashSet<>(getAllSessionIds());
			newSessionIds.add(sessionId);
			setSessionIds(newSessionIds);
		}
	}

	/**
	 * Deletes {@link ExternalAnalysisSessionInfo} and input infos with the given
	 * session id.
	 */
	public void deleteSession(String sessionId) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			List<byte[]> keys = new ArrayList<>();
			KeyCollectingCallback callback = new KeyCollectingCallback(keys);
			// The prefix scan catches the session info key and every "sessionId/path" info key.
			// The prefix has no separator, so any other key starting with the same text is removed
			// too.
			store.scanKeys(StringUtils.stringToBytes(sessionId), callback);
			store.remove(keys);

			// The commit-to-session mapping is kept; deleteCommit releases it separately.
			Set<String> newSessionIds = new HashSet<>(getAllSessionIds());
			newSessionIds.remove(sessionId);
			setSessionIds(newSessionIds);
		}
	}

	/**
	 * Sets the list of all session ids.
	 */
	private void setSessionIds(Collection<String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.putWithString(ALL_SESSIONS_KEY, StorageUtils.serialize(new ArrayList<>(sessionIds)));
		}
	}

	/**
	 * Deletes the mapping from the given commit to its session. Basically this
	 * releases a claim on a given commit so it can be reused for another session.
	 */
	public void deleteCommit(CommitDescriptor commit) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.remove(commitKey(commit));
		}
	}

	/**
	 * Inserts a partition with the given paths and their respective import
	 * information.
	 */
	public void insertImportInfos(String sessionId, ExternalAnalysisImportInfos infos)
			throws StorageException {
		// Infos are grouped per uniform path, one key each. A second insert for the same path
		// replaces the stored infos rather than adding to them.
		Map<String, List<ExternalAnalysisImportInfo<?>>> infosByPath = infos.getInfos().stream()
				.collect(Collectors.groupingBy(ExternalAnalysisImportInfo::getUniformPath));

		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<ExternalAnalysisImportInfo<?>>> entry : infosByPath
				.entrySet()) {
			keysValues.add(makeInfoKey(sessionId, entry.getKey()), StorageUtils
					.serialize(new ExternalAnalysisImportInfos(entry.getValue())));
		}
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.putWithStrings(keysValues);
		}
	}


	/**
	 * Inserts a partition with the given paths and their respective import
	 * information.
	 */
	public void insertImportInfos(String sessionId, Collection<ExternalAnalysisImportInfos> infos)
			throws StorageException {
		// Infos for the same path from several input objects are merged into one value before
		// writing.
		Map<String, List<ExternalAnalysisImportInfo<?>>> infosByPath = infos.stream()
				.flatMap(infosObject -> infosObject.getInfos().stream())
				.collect(Collectors.groupingBy(ExternalAnalysisImportInfo::getUniformPath));

		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<ExternalAnalysisImportInfo<?>>> entry : infosByPath
				.entrySet()) {
			keysValues.add(makeInfoKey(sessionId, entry.getKey()), StorageUtils
					.serialize(new ExternalAnalysisImportInfos(entry.getValue())));
		}
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.putWithStrings(keysValues);
		}
	}

	/** Returns the info key for the given session id and uniform path. */
	private static String makeInfoKey(String sessionId, String uniformPath) {
		// Example: session "S1234" and path "src/A.java" give key "S1234/src/A.java".
		return sessionId + "/" + uniformPath;
	}

	/** Returns all uniform paths for a given session. */
	public List<String> getUniformPathsInSession(String sessionId) throws StorageException {
		// The trailing slash limits the scan to info keys, leaving out the session info under the
		// bare id.
		String prefix = sessionId + "/";
		List<byte[]> keys = new ArrayList<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.scanKeys(StringUtils.stringToBytes(prefix), callback);
		}

		List<String> uniformPaths = new ArrayList<>();
		for (byte[] key : keys) {
			uniformPaths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
		}
		return uniformPaths;
	}


	/**
	 * Gets all import infos for the given paths of a session and groups them by
	 * path.
	 */
	public Map<String, ExternalAnalysisImportInfos> getImportInfos(
			String sessionId, List<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(makeInfoKey(sessionId, uniformPath));
		}

		List<byte[]> values;
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			values = store.getWithStrings(keys);
		}

		Map<String, ExternalAnalysisImportInfos> infosByPath = new HashMap<>();
		// Values come back in key order, so index i matches uniformPaths[i]. A path with no stored
		// infos maps to whatever deserialize returns for a missing value.
		for (int i = 0; i < keys.size(); i++) {
			infosByPath.put(uniformPaths.get(i), StorageUtils.deserialize(values.get(i)));
		}
		return infosByPath;
	}

	/** Get all commits for which a session exists. */
	public List<CommitDescriptor> getAllCommits() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Session, info and all-sessions keys are skipped, so only commit keys are handed to
			// commitFromKey.
			Set<String> sessionIds = new HashSet<>(getAllSessionIds());
			return StorageUtils.listKeys(store).stream()
					.filter(key -> !isSessionOrListKey(StringUtils.bytesToString(key), sessionIds))
					.map(SessionBasedIndexBase::commitFromKey).collect(Collectors.toList());
		}
	}

	/** Returns whether the key is the all-sessions key, a session info key or an info key. */
	private static boolean isSessionOrListKey(String key, Set<String> sessionIds) {
		if (ALL_SESSIONS_KEY.equals(key)) {
			return true;
		}
		int slash = key.indexOf('/');
		return sessionIds.contains(slash < 0 ? key : key.substring(0, slash));
	}

	/** Gets all session IDs. */
	public List<String> getAllSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// No list stored yet yields an empty list, not null.
			return CollectionUtils.emptyIfNull(StorageUtils
					.deserializeStringList(store.getWithString(ALL_SESSIONS_KEY)));
		}
	}

}
