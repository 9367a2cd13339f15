package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.clike.ConditionalBlock;
import eu.galriro.check.framework.util.clike.ConditionalBlockGroupBase;
import eu.galriro.check.framework.util.clike.ConditionalBlockGroupExtractor;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Base class for checks for c-like languages that operate on conditional blocks. */
public abstract class CLikeConditionalBlockCheckBase extends CheckImplementationBase {

	/** All conditional blocks which have been extracted. */
	protected List<ConditionalBlockGroupBase> blockGroups;

	@Override
	public void execute() throws CheckException {
		// Reset on every run so groups collected in an earlier execution are never processed
		// again.
		blockGroups = new ArrayList<>();

		// Blocks are taken from the filtered, preprocessed syntax tree of each top-level entity.
		for (ShallowEntity entity : context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED)) {
			blockGroups.addAll(ConditionalBlockGroupExtractor.findCorrespondingBlockGroups(entity));
		}

		// Runs only after all groups are collected, so an override of processBlockGroups sees the
		// complete list.
		processBlockGroups();
	}

	/** Creates ListMap that maps block content hashes to the corresponding blocks of a block group */
	private ListMap<Integer, ConditionalBlock> groupBlocksByContentHash(ConditionalBlockGroupBase blockGroup) {
		ListMap<Integer, ConditionalBlock> blocksByContentHash = new ListMap<>();

		for (ConditionalBlock block : blockGroup.getCorrespondingBlocks()) {
			// Blocks without content never enter the map, so they can neither be reported nor
			// reach the token lookups below.
			if (block.hasContent()) {
				blocksByContentHash.add(hashBlockContent(block), block);
			}
		}
		return blocksByContentHash;
	}

	/** Creates Findings for ListMap containing blocks following each other and having the same content */
	private void createFindingsForGroupedBlocks(
			ListMap<Integer, ConditionalBlock> blocksByContentHash) throws CheckException {
		for (Integer contentHash : blocksByContentHash.getKeys()) {
			List<ConditionalBlock> groupedBlock = blocksByContentHash.getCollection(contentHash);
			// A hash held by a single block has nothing to duplicate. At least two blocks must
			// share it before a finding is made.
			if (groupedBlock.size() > 1 && !areEmptyBlocks(groupedBlock)) {
				createFindingsForSiblingBlocks(groupedBlock);
			}
		}
	}

	/** Checks whether a set of blocks are empty blocks */
	private static boolean areEmptyBlocks(List<ConditionalBlock> blocks) {
		// we only need to check the first block, because all blocks are either empty or non-empty, due to the
		// comparison of the hashes
		return (blocks.get(0).getContent().isEmpty());
	}

	/** Creates one Finding for each group of blocks with the same content */
	private void createFindingsForSiblingBlocks(List<ConditionalBlock> blocks) throws CheckException {

		// One start/end pair per block. All pairs go into a single sibling finding, so each
		// duplicate set yields one finding, not one per block.
		PairList<IToken, IToken> startAndEndTokens = new PairList<>();
		for (ConditionalBlock block : blocks) {
			startAndEndTokens.add(getStartToken(block), getEndToken(block));
		}
		createFindingForSiblings(getFindingsMessage(), startAndEndTokens);
	}

	/** Returns start token of a block */
	private static IToken getStartToken(ConditionalBlock block) {
		// The first token of the first statement. This needs the block to have at least one
		// statement with at least one token.
		return block.getContent().get(0).includedTokens().get(0);
	}

	/** Returns end token of a block */
	private static IToken getEndToken(ConditionalBlock block) {
		// The last token of the last statement, so the reported range spans the whole block body.
		List<IToken> lastTokens = CollectionUtils.getLast(block.getContent()).includedTokens();
		return CollectionUtils.getLast(lastTokens);
	}

	/** Returns Finding Message text */
	protected abstract String getFindingsMessage();

	/**
	 * Method to calculate the hash of the interesting content of the a Conditional block. This depends on the type of
	 * the Check and can be the token types of the tokens, the token text, or the Entity types of the entities in the
	 * block
	 */
	protected abstract int hashBlockContent(ConditionalBlock block);

	/** Iterates over all block groups and creates Findings for blocks with equal bodies */
	protected void processBlockGroups() throws CheckException {
		// Each group is hashed separately, so identical blocks from different groups are never
		// reported together.
		for (ConditionalBlockGroupBase blockGroup : blockGroups) {
			// group content of blocks based on hash
			ListMap<Integer, ConditionalBlock> groupedBlocks = groupBlocksByContentHash(blockGroup);
			// Creates individual Findings for each group of blocks with the same content if the group has more than one
			// member
			createFindingsForGroupedBlocks(groupedBlocks);
		}
	}
}
