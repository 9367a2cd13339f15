package com.melnevo.index.simulink.clones;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Stores the clone fragments of the systems of Simulink models, keyed by the raw key of the system
 * ({@link SimulinkCloneFragment#buildRawKey(String, String)}: uniform path of the model and id of
 * the system).
 */
@Index(name = SimulinkCloneFragmentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class SimulinkCloneFragmentIndex extends IndexBase implements IProjectIndex {

	/** Unique name for the index. */
	public static final String INDEX_NAME = "simulink-clone-fragments";

	/** Constructor. */
	public SimulinkCloneFragmentIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the fragments for each of the given raw keys; a key without fragments gives an empty
	 * list.
	 */
	public List<List<SimulinkCloneFragment>> getFragmentsForRawKeys(List<String> rawKeys) throws StorageException {
		List<byte[]> values = store.getWithStrings(rawKeys);
		List<List<SimulinkCloneFragment>> result = new ArrayList<>();
		for (byte[] value : values) {
			result.add(deserialize(value));
		}
		return result;
	}

	/** Returns the fragments of all systems of the model with the given uniform path. */
	public List<SimulinkCloneFragment> getFragmentsOfModel(String uniformPath) throws StorageException {
		List<SimulinkCloneFragment> result = new ArrayList<>();
		for (byte[] value : store.getEntriesStartingWith(modelKeyPrefix(uniformPath)).getSecondList()) {
			result.addAll(deserialize(value));
		}
		return result;
	}

	/**
	 * Replaces the fragments of the model with the given uniform path by the given fragments (all
	 * of that model).
	 */
	public void setFragmentsOfModel(String uniformPath, List<SimulinkCloneFragment> fragments)
			throws StorageException {
		store.removeByPrefix(modelKeyPrefix(uniformPath));
		ListMap<String, SimulinkCloneFragment> fragmentsByRawKey = new ListMap<>();
		for (SimulinkCloneFragment fragment : fragments) {
			fragmentsByRawKey.add(fragment.getRawKey(), fragment);
		}
		PairList<String, byte[]> values = new PairList<>();
		for (String rawKey : fragmentsByRawKey.getKeys()) {
			values.add(rawKey, serialize(fragmentsByRawKey.getCollection(rawKey)));
		}
		if (!values.isEmpty()) {
			store.putWithStrings(values);
		}
	}

	/** Removes the fragments of the models with the given uniform paths. */
	public void removeModels(List<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			store.removeByPrefix(modelKeyPrefix(uniformPath));
		}
	}

	/** Returns the prefix of the raw keys of the systems of a model. */
	private static String modelKeyPrefix(String uniformPath) {
		return SimulinkCloneFragment.buildRawKey(uniformPath, "");
	}

	/** Serializes fragments. */
	private static byte[] serialize(List<SimulinkCloneFragment> fragments) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(fragments.size());
			for (SimulinkCloneFragment fragment : fragments) {
				out.writeUTF(fragment.getUniformPath());
				out.writeUTF(fragment.getParentId());
				out.write(fragment.getHash().getBytes());
				out.writeInt(fragment.getBlockNames().size());
				for (String blockName : fragment.getBlockNames()) {
					out.writeUTF(blockName);
				}
			}
		} catch (IOException e) {
			throw new StorageException("Cannot serialize Simulink clone fragments", e);
		}
		return bytes.toByteArray();
	}

	/** Deserializes fragments; <code>null</code> gives an empty list. */
	private static List<SimulinkCloneFragment> deserialize(byte[] value) throws StorageException {
		List<SimulinkCloneFragment> fragments = new ArrayList<>();
		if (value == null) {
			return fragments;
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String uniformPath = in.readUTF();
				String parentId = in.readUTF();
				byte[] hash = new byte[MD5Digest.MD5_BYTES];
				in.readFully(hash);
				int blockCount = in.readInt();
				List<String> blockNames = new ArrayList<>();
				for (int j = 0; j < blockCount; j++) {
					blockNames.add(in.readUTF());
				}
				fragments.add(new SimulinkCloneFragment(uniformPath, parentId, blockNames, new MD5Digest(hash)));
			}
		} catch (IOException e) {
			throw new StorageException("Cannot deserialize Simulink clone fragments", e);
		}
		return fragments;
	}
}
