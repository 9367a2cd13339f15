package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.clike.ConditionalBlock.EConditionalBlockType;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Finds the groups of conditional blocks in a tree of entities: each
 * if/else-if/else chain (siblings) forms a group, and the clauses of each
 * switch (the statements after each run of case/default labels) form a
 * {@link SwitchBlockGroup}.
 */
public final class ConditionalBlockGroupExtractor {

	/** Not instantiable. */
	private ConditionalBlockGroupExtractor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the block groups in the entity and its descendants. */
	public static List<ConditionalBlockGroupBase> findCorrespondingBlockGroups(ShallowEntity entity) {
		List<ConditionalBlockGroupBase> result = new ArrayList<>();
		collect(entity, result);
		return result;
	}

	/** Collects the groups of the entity's children, then descends. */
	private static void collect(ShallowEntity entity, List<ConditionalBlockGroupBase> result) {
		if (EConditionalBlockType.SWITCH == ConditionalBlockUtils.getBlockTypeFromEntity(entity)) {
			result.add(createSwitchGroup(entity));
		}
		List<ShallowEntity> children = entity.getChildren();
		for (int i = 0; i < children.size(); i++) {
			ShallowEntity child = children.get(i);
			if (ConditionalBlockUtils.getBlockTypeFromEntity(child) == EConditionalBlockType.IF) {
				ConditionalBlockGroupBase group = new ConditionalBlockGroupBase();
				group.addBlock(block(child));
				for (int j = i + 1; j < children.size(); j++) {
					EConditionalBlockType type = ConditionalBlockUtils.getBlockTypeFromEntity(children.get(j));
					if (type != EConditionalBlockType.ELSE_IF && type != EConditionalBlockType.ELSE) {
						break;
					}
					group.addBlock(block(children.get(j)));
					if (type == EConditionalBlockType.ELSE) {
						break;
					}
				}
				result.add(group);
			}
			collect(child, result);
		}
	}

	/** Returns the block of an if, else-if or else statement. */
	private static ConditionalBlock block(ShallowEntity statement) {
		return new ConditionalBlock(ConditionalBlockUtils.getBlockTypeFromEntity(statement),
				ConditionalBlockUtils.extractCondition(statement), new ArrayList<>(statement.getChildren()));
	}

	/** Returns the group of clauses of a switch statement. */
	private static SwitchBlockGroup createSwitchGroup(ShallowEntity switchStatement) {
		List<ConditionalBlock> blocks = new ArrayList<>();
		EConditionalBlockType type = null;
		List<ShallowEntity> content = new ArrayList<>();
		ShallowEntity label = null;
		for (ShallowEntity child : switchStatement.getChildren()) {
			EConditionalBlockType childType = ConditionalBlockUtils.getBlockTypeFromEntity(child);
			boolean isLabel = child.getType() == EShallowEntityType.META
					&& (childType == EConditionalBlockType.CASE || childType == EConditionalBlockType.DEFAULT);
			if (isLabel) {
				if (label != null && !content.isEmpty()) {
					blocks.add(new ConditionalBlock(type, ConditionalBlockUtils.extractCondition(label), content));
					content = new ArrayList<>();
				}
				if (content.isEmpty()) {
					label = child;
					type = childType;
				}
			} else if (label != null) {
				content.add(child);
			}
		}
		if (label != null) {
			blocks.add(new ConditionalBlock(type, ConditionalBlockUtils.extractCondition(label), content));
		}
		return new SwitchBlockGroup(switchStatement, blocks);
	}
}
