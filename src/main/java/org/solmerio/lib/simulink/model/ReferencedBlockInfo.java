package org.solmerio.lib.simulink.model;

/**
 * Information on the library block a library link refers to (the "SourceBlock" of a reference
 * block).
 */
public class ReferencedBlockInfo {

	/** The full name of the referenced block, e.g. <code>lib/Sub/Gain</code>. */
	private final String blockName;

	/** Constructor. */
	public ReferencedBlockInfo(String blockName) {
		this.blockName = blockName;
	}

	/** Returns the full name of the referenced block, starting with the library name. */
	public String getBlockName() {
		return blockName;
	}
}
