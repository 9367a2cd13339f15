package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * A list of clone chunks that is considered to describe a sequence of clone
 * chunks in a single clone class. The list need not be sorted.
 */
public class CloneChunkList extends ArrayList<CloneChunk> {

	/** Serial ID. Version 1. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public CloneChunkList() {
		// nothing to do
	}

	/** Constructor with specific chunks. */
	public CloneChunkList(List<CloneChunk> collection) {
		// Copies the given chunks, so later changes to the argument list do not show up here.
		super(collection);
	}

	/** Returns the hashes of all chunks in this list. */
	public Set<MD5Digest> getIncludedHashes() {
		// Duplicate hashes collapse to one entry; the set's iteration order is unspecified.
		return stream().map(CloneChunk::getChunkHash).collect(Collectors.toSet());
	}
}
