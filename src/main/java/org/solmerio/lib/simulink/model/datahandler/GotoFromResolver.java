package org.solmerio.lib.simulink.model.datahandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Resolves the implicit connections from Goto blocks to the From blocks with the same tag. The
 * visibility of a Goto tag ("TagVisibility") decides which From blocks it reaches:
 * <ul>
 * <li>local (default): From blocks in the same system,</li>
 * <li>scoped: From blocks in the system holding the Goto Tag Visibility block for the tag and in
 * all systems below it,</li>
 * <li>global: all From blocks of the model.</li>
 * </ul>
 */
public class GotoFromResolver {

	/** Block type of Goto blocks. */
	private static final String GOTO_TYPE = "Goto";

	/** Block type of From blocks. */
	private static final String FROM_TYPE = "From";

	/** Block type of Goto Tag Visibility blocks. */
	private static final String GOTO_TAG_VISIBILITY_TYPE = "GotoTagVisibility";

	/** Parameter holding the tag. */
	private static final String GOTO_TAG_PARAMETER = "GotoTag";

	/** The From blocks of the model by tag. */
	private final ListMap<String, SimulinkBlock> fromBlocksByTag = new ListMap<>();

	/** The Goto Tag Visibility blocks of the model by tag. */
	private final ListMap<String, SimulinkBlock> visibilityBlocksByTag = new ListMap<>();

	/** Logger for unresolvable tags. */
	private final ILogger logger;

	/** Constructor. Collects the From and Goto Tag Visibility blocks of the model. */
	public GotoFromResolver(SimulinkModel model, ILogger logger) {
		this.logger = logger;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			String tag = block.getParameter(GOTO_TAG_PARAMETER);
			if (tag == null) {
				continue;
			}
			if (FROM_TYPE.equals(block.getType())) {
				fromBlocksByTag.add(tag, block);
			} else if (GOTO_TAG_VISIBILITY_TYPE.equals(block.getType())) {
				visibilityBlocksByTag.add(tag, block);
			}
		}
	}

	/**
	 * Returns the From blocks the given Goto block reaches. The result is empty for blocks that
	 * are no Goto blocks.
	 */
	public List<SimulinkBlock> getConnectedFromBlocks(SimulinkBlock gotoBlock) {
		if (!GOTO_TYPE.equals(gotoBlock.getType())) {
			return Collections.emptyList();
		}
		String tag = gotoBlock.getParameter(GOTO_TAG_PARAMETER);
		if (tag == null || !fromBlocksByTag.containsCollection(tag)) {
			return Collections.emptyList();
		}
		List<SimulinkBlock> candidates = fromBlocksByTag.getCollection(tag);

		String visibility = gotoBlock.getParameter("TagVisibility");
		if ("global".equals(visibility)) {
			return new ArrayList<>(candidates);
		}

		SimulinkBlock scope = gotoBlock.getParent();
		if ("scoped".equals(visibility)) {
			scope = findVisibilityScope(gotoBlock, tag);
			if (scope == null) {
				logger.warn("No Goto Tag Visibility block found for scoped tag " + tag + " of " + gotoBlock.getId());
				return Collections.emptyList();
			}
		}

		List<SimulinkBlock> result = new ArrayList<>();
		for (SimulinkBlock fromBlock : candidates) {
			if (fromBlock.getParent() == scope
					|| ("scoped".equals(visibility) && isBelow(fromBlock.getParent(), scope))) {
				result.add(fromBlock);
			}
		}
		return result;
	}

	/**
	 * Returns the system holding the innermost Goto Tag Visibility block for the tag that contains
	 * the given Goto block, or <code>null</code>.
	 */
	private SimulinkBlock findVisibilityScope(SimulinkBlock gotoBlock, String tag) {
		List<SimulinkBlock> visibilityBlocks = visibilityBlocksByTag.getCollection(tag);
		if (visibilityBlocks == null) {
			return null;
		}
		for (SimulinkBlock system = gotoBlock.getParent(); system != null; system = system.getParent()) {
			for (SimulinkBlock visibilityBlock : visibilityBlocks) {
				if (visibilityBlock.getParent() == system) {
					return system;
				}
			}
		}
		return null;
	}

	/** Returns whether the given system is the given scope or lies below it. */
	private static boolean isBelow(SimulinkBlock system, SimulinkBlock scope) {
		for (SimulinkBlock current = system; current != null; current = current.getParent()) {
			if (current == scope) {
				return true;
			}
		}
		return false;
	}
}
