/*
 * Ties the conditional blocks of one switch to the shallow entity of that switch, and builds its
 * text, equality and hash from that entity plus what the base class holds for the blocks.
 */
package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Objects;

/**
 * Groups all {@link ConditionalBlock}s of a <code>switch</code> statement.
 */
public class SwitchBlockGroup extends ConditionalBlockGroupBase {

	/** The surrounding shallow entity */
	private ShallowEntity surroundingEntity;

	/** Constructor */
	public SwitchBlockGroup(ShallowEntity surroundingEntity, List<ConditionalBlock> correspondingBlocks) {
		super(correspondingBlocks);
		setSurroundingEntity(surroundingEntity);
	}

	/** Constructor */
	public SwitchBlockGroup() {
	}

	/** Returns the surrounding shallow entity */
	public ShallowEntity getSurroundingEntity() {
		return surroundingEntity;

	}

	/** Sets the surrounding shallow entity */
	public void setSurroundingEntity(ShallowEntity surroundingEntity) {
		this.surroundingEntity = surroundingEntity;
	}

	@Override
	public String toString() {
		// The entity must be set before this method, equals or hashCode is called, because each of
		// them dereferences it; the no-argument constructor leaves it null.
		StringBuilder s = new StringBuilder(
				ConditionalBlockUtils.getBlockTypeFromEntity(surroundingEntity).toString() + " ");
		// Writes the condition's token texts after the block type, then a CRLF, then the base
		// class text.
		s.append(TokenStreamTextUtils.concatTokenTexts(ConditionalBlockUtils.extractCondition(surroundingEntity)));
		s.append("\r\n");
		return s.append(super.toString()).toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SwitchBlockGroup)) {
			return false;
		}
		// Any object that is not a SwitchBlockGroup, null included, is unequal.
		return ((SwitchBlockGroup) obj).getSurroundingEntity().equals(getSurroundingEntity()) && super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Mixes in the entity's hash, matching the fields that equals compares.
		return Objects.hash(super.hashCode(), surroundingEntity.hashCode());
	}
}
