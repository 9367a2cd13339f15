package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** An index mapping repository URLs to engine trigger names. */
@Index(name = RepositoryToTriggerMappingIndex.INDEX_NAME, options={EStorageOption.NO_ROLLBACK})
public class RepositoryToTriggerMappingIndex extends IndexBase implements IProjectIndex {

	/** The registered index name. */
	public static final String INDEX_NAME = "repository-to-trigger-mapping";

	/** Separator used in combined key. */
	private static final String SEPARATOR = "#-#";

	/** Dummy value */
	private static final byte[] VALUE = new byte[] { 0x1 };

	/**
	 * Create new index.
	 */
	public RepositoryToTriggerMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Insert a new URL to trigger mapping (or overwriting existing ones).
	 */
	public void insertMapping(String url, String triggerName) throws StorageException {
		// Only the key carries information; the value is a one-byte marker. Inserting the same URL
		// and trigger again produces the same key.
		store.putWithString(url + SEPARATOR + triggerName, VALUE);
	}

    /**
     * Returns a list of all trigger names whose stored key starts with the given
     * URL.
     */
	public List<String> getTriggerNamesForURL(String url) throws StorageException {
		List<String> result = new ArrayList<>();
		// The scan visits every key starting with the URL bytes, including keys of any longer URL
		// that begins with the same characters.
		store.scanKeys(StringUtils.stringToBytes(url), new IKeyValueCallback() {

			/** {@inheritDoc} */
			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// A limit of 2 splits at the first separator only, so "repo#-#t1" yields "t1" and
				// the trigger name keeps any later "#-#".
				String[] parts = StringUtils.bytesToString(key).split(SEPARATOR, 2);
				result.add(parts[1]);
			}
		});
		return result;
	}

}
