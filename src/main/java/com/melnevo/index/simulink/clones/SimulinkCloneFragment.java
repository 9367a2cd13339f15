package com.melnevo.index.simulink.clones;

import java.util.List;

import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * A fragment of a Simulink model found by the clone detection: a set of blocks within one system
 * (the parent) of a model, together with the hash of the fragment's normalized structure.
 * Fragments with the same hash are clones of each other.
 */
public class SimulinkCloneFragment {

	/** Separator of uniform path and parent id in raw keys. */
	private static final String RAW_KEY_SEPARATOR = "#";

	/** The uniform path of the model. */
	private final String uniformPath;

	/** The id (full name) of the system containing the blocks. */
	private final String parentId;

	/** The names of the blocks of the fragment, within the parent. */
	private final List<String> blockNames;

	/** The hash of the fragment. */
	private final MD5Digest hash;

	/** Constructor. */
	public SimulinkCloneFragment(String uniformPath, String parentId, List<String> blockNames, MD5Digest hash) {
		this.uniformPath = uniformPath;
		this.parentId = parentId;
		this.blockNames = blockNames;
		this.hash = hash;
	}

	/** Returns the uniform path of the model. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the id of the system containing the blocks. */
	public String getParentId() {
		return parentId;
	}

	/** Returns the names of the blocks within the parent. */
	public List<String> getBlockNames() {
		return blockNames;
	}

	/** Returns the hash of the fragment. */
	public MD5Digest getHash() {
		return hash;
	}

	/** Returns the raw key of this fragment's system (see {@link #buildRawKey(String, String)}). */
	public String getRawKey() {
		return buildRawKey(uniformPath, parentId);
	}

	/**
	 * Returns the key under which the fragments of a system are stored: the uniform path of the
	 * model and the id of the system.
	 */
	public static String buildRawKey(String uniformPath, String parentId) {
		return uniformPath + RAW_KEY_SEPARATOR + parentId;
	}
}
