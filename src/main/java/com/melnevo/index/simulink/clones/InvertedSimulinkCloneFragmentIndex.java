package com.melnevo.index.simulink.clones;

import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Stores lists of clone fragments indexed by their MD5 hash value.
 */
@Index(name = InvertedSimulinkCloneFragmentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class InvertedSimulinkCloneFragmentIndex extends IndexBase implements IProjectIndex {

	/** Unique name for the index. */
	public static final String INDEX_NAME = "inverted-simulink-clone-fragments";

	public InvertedSimulinkCloneFragmentIndex(IStore store) {
		super(store);
	}

	/** Returns the fragment lists for the given hashes. */
	public List<List<SimulinkCloneFragment>> getFragmentLists(List<MD5Digest> hashes) throws StorageException {
		// The store returns values in the same order as the keys, with null for a missing hash.
		// That positional match is what the loop below relies on.
		List<byte[]> values = store.get(CollectionUtils.map(hashes, ByteArrayWrapper::getBytes));

		List<List<SimulinkCloneFragment>> result = new ArrayList<>();
		for (int i = 0; i < hashes.size(); i++) {
			// A hash with no stored entry becomes an empty list, so the result always has one list
			// per input hash.
			result.add(deserializeFragments(hashes.get(i), values.get(i)));
		}
		return result;
	}

	/**
	 * Update this index with the given fragments. Hashes with a null or empty
	 * fragment list are removed.
	 */
	public void updateFragmentLists(List<MD5Digest> hashes, List<List<SimulinkCloneFragment>> fragments)
			throws StorageException {

		// Hashes and fragment lists are paired by index, so both lists must line up position for
		// position.
		CCSMAssert.isTrue(hashes.size() == fragments.size(), "Hashes and fragments must have same size!");
		List<byte[]> toDelete = new ArrayList<>();
		PairList<byte[], byte[]> toAdd = new PairList<>();
		for (int i = 0; i < hashes.size(); i++) {
			byte[] key = hashes.get(i).getBytes();
			if (CollectionUtils.isNullOrEmpty(fragments.get(i))) {
				toDelete.add(key);
			} else {
				toAdd.add(key, serializeFragments(fragments.get(i)));
			}
		}

		// Empty batches are skipped so the store is not called without any keys.
		if (!toDelete.isEmpty()) {
			store.remove(toDelete);
		}
		if (!toAdd.isEmpty()) {
			store.put(toAdd);
		}
	}

	/** Sorts and serializes the given fragments. */
	private static byte[] serializeFragments(List<SimulinkCloneFragment> fragments) {
		// This sorts the caller's list in place, which gives it the same order as the stored data.
		fragments.sort(Comparator.comparing(SimulinkCloneFragment::getUniformPath)
				.thenComparing(SimulinkCloneFragment::getParentId));
		StringPoolSerializer serializer = new StringPoolSerializer() {
			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				dos.writeInt(fragments.size());
				for (SimulinkCloneFragment fragment : fragments) {
					writeString(fragment.getUniformPath(), dos);
					writeString(fragment.getParentId(), dos);
					List<String> blockNames = fragment.getBlockNames();
					// Counts up to 127 are written as a single byte. Larger counts are written as a
					// negative marker byte followed by the full int count.
					if (blockNames.size() <= Byte.MAX_VALUE) {
						dos.writeByte(blockNames.size());
					} else {
						dos.writeByte(-1);
						dos.writeInt(blockNames.size());
					}
					for (String blockName : blockNames) {
						writeString(blockName, dos);
					}
				}
			}
		};
		// Every string must be registered with the pool before serialize runs, which then invokes
		// serializeData.
		for (SimulinkCloneFragment fragment : fragments) {
			serializer.addString(fragment.getUniformPath());
			serializer.addString(fragment.getParentId());
			fragment.getBlockNames().forEach(serializer::addString);
		}
		return serializer.serialize();
	}

	/** Returns the deserialized fragment list for the given hash. */
	private static List<SimulinkCloneFragment> deserializeFragments(MD5Digest hash, byte[] data) {
		List<SimulinkCloneFragment> result = new ArrayList<>();

		if (data == null) {
			return result;
		}

		StringPoolDeserializer deserializer = new StringPoolDeserializer() {
			@Override
			protected void deserializeData(DataInputStream din) throws IOException {
				int size = din.readInt();
				for (int i = 0; i < size; i++) {
					String uniformPath = readString(din);
					String parentId = readString(din);
					// This reads the single-byte count written during serialization. A negative
					// value is a marker followed by the full int count.
					int blockCount = din.readByte();
					if (blockCount < 0) {
						blockCount = din.readInt();
					}
					List<String> blockNames = new ArrayList<>();
					for (int j = 0; j < blockCount; j++) {
						blockNames.add(readString(din));
					}
					// Each fragment gets the lookup hash, since the hash itself is not stored in
					// the value.
					result.add(new SimulinkCloneFragment(uniformPath, parentId, blockNames, hash));
				}
			}
		};
		deserializer.deserialize(data);

		return result;
	}
}
