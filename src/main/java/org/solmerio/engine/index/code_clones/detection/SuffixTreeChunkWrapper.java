package org.solmerio.engine.index.code_clones.detection;

/**
 * A class to wrap a {@link CloneChunk} for use in a suffix tree. This class
 * doesn't add actual functionality, but purely serves the purpose of
 * delegating equals() and hashCode() to default for sentinels.
 */
public class SuffixTreeChunkWrapper {

	/** The chunk this wrapper wraps. */
	private final CloneChunk chunk;

	/** Constructor. */
	public SuffixTreeChunkWrapper(CloneChunk originalChunk) {
		this.chunk = originalChunk;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (other instanceof SuffixTreeChunkWrapper) {
			SuffixTreeChunkWrapper otherChunk = (SuffixTreeChunkWrapper) other;
			if (isSentinel() || otherChunk.isSentinel()) {
				// Sentinels are equal only to themselves, so no two positions in the suffix tree
				// match across a sentinel.
				return this == other;
			}
			// Non-sentinel wrappers are equal when their chunk hashes match, whatever their
			// location.
			return otherChunk.chunk.getChunkHash().equals(this.chunk.getChunkHash());
		}
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		if (isSentinel()) {
			// Identity hash keeps sentinels consistent with identity equality.
			return System.identityHashCode(this);
		}
		return chunk.getChunkHash().hashCode();
	}

	/** Returns the wrapped chunk. */
	public CloneChunk getChunk() {
		return chunk;
	}

	/** This method returns true for sentinels for the suffix tree. */
	public boolean isSentinel() {
		// A null chunk marks a sentinel; calling getChunk on it returns null.
		return chunk == null;
	}

	/** Creates a new sentinel. */
	public static SuffixTreeChunkWrapper createSentinel() {
		return new SuffixTreeChunkWrapper(null);
	}
}
