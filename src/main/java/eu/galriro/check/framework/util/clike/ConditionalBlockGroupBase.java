package eu.galriro.check.framework.util.clike;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A group of conditional blocks of which at most one is executed, e.g. the
 * branches of an if/else-if/else chain or the clauses of a switch.
 */
public class ConditionalBlockGroupBase {

	/** The blocks of the group, in source order. */
	private final List<ConditionalBlock> correspondingBlocks = new ArrayList<>();

	/** Constructor. */
	public ConditionalBlockGroupBase(List<ConditionalBlock> correspondingBlocks) {
		this.correspondingBlocks.addAll(correspondingBlocks);
	}

	/** Constructor for an empty group. */
	public ConditionalBlockGroupBase() {
		// empty group
	}

	/** Returns the blocks of the group, in source order. */
	public List<ConditionalBlock> getCorrespondingBlocks() {
		return CollectionUtils.asUnmodifiable(correspondingBlocks);
	}

	/** Adds a block at the end. */
	public void addBlock(ConditionalBlock block) {
		correspondingBlocks.add(block);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConditionalBlockGroupBase other && obj.getClass() == getClass()
				&& correspondingBlocks.equals(other.correspondingBlocks);
	}

	@Override
	public int hashCode() {
		return Objects.hash(correspondingBlocks);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (ConditionalBlock block : correspondingBlocks) {
			builder.append(block).append("\r\n");
		}
		return builder.toString();
	}
}
