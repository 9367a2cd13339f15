package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.Arrays;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that adds additional causal paths to universal IDs to give the path scanner a way to rediscover a finding for a
 * given universal id.
 */
@Index(name = FindingIdentificationIndex.INDEX_NAME, options = {EStorageOption.COMMIT_ISOLATED,
		EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK})
public class FindingIdentificationIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "finding-identification";

	/** Marker for present causal paths. */
	private static final byte[] MARKER = new byte[]{1};

	/** Constructor. */
	public FindingIdentificationIndex(IStore store) {
		super(store);
	}

	/** Returns all IUniversalFindingIds matching the given {@link EFindingIdentificationCriterion} and value. */
	public List<String> getFindingIdsForCriterionValue(EFindingIdentificationCriterion criterion, String value)
			throws StorageException {
		// The key layout is criterion prefix, then the MD5 of the value, then the universal ID
		// digest; a prefix scan therefore finds every ID for one criterion value.
		byte[] prefix = ByteArrayUtils.concat(criterion.getKeyPrefix(),
				Digester.createBinaryMD5Digest(StringUtils.stringToBytes(value)));
		List<String> universalIds = new ArrayList<>();
		store.scanKeys(prefix, new IKeyValueCallback() {
			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// The bytes after the prefix are the universal ID digest, returned as hex.
				universalIds.add(StringUtils.encodeAsHex(Arrays.copyOfRange(key, prefix.length, key.length)));
			}
		});
		return universalIds;
	}

	/** Persists the given causal paths in the index. */
	public void persistCharacteristics(List<byte[]> keys) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (byte[] key : keys) {
			// Only key presence matters; the value is a constant marker.
			keysValues.add(key, MARKER);
		}
		store.put(keysValues);
	}

	/** Creates a key based on the given arguments. */
	public static byte[] createKey(byte[] universalIdDigest, EFindingIdentificationCriterion criterion,
			String criterionValue) {
		// Must match the prefix layout used in getFindingIdsForCriterionValue, or lookups will
		// miss.
		return ByteArrayUtils.concat(criterion.getKeyPrefix(),
				Digester.createBinaryMD5Digest(StringUtils.stringToBytes(criterionValue)), universalIdDigest);
	}
}
