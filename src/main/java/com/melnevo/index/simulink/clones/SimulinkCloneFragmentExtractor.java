package com.melnevo.index.simulink.clones;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Extracts the clone fragments of a Simulink model. Within each system, the non-trivial blocks
 * (all but routing, interface and sink blocks such as ports, Goto/From, Mux/Demux and scopes) and
 * the lines between them form a graph; each connected part of at least two blocks is a fragment.
 * Its hash describes its structure independent of block names and parameter values: block types
 * (with the few parameters that change the function, such as operators) and the ports of the
 * lines, refined over the neighbourhood of each block. Fragments with equal hashes are clones.
 * The internals of Stateflow blocks are not examined.
 */
/* package */ class SimulinkCloneFragmentExtractor {

	/** Block types not counted by the clone detection. */
	private static final Set<String> TRIVIAL_BLOCK_TYPES = CollectionUtils.asHashSet("Inport", "Outport", "From",
			"Goto", "GotoTagVisibility", "Terminator", "Ground", "Mux", "Demux", "BusCreator", "BusSelector", "Scope",
			"Display", "ToWorkspace");

	/** Parameters that are part of the normalized label of a block. */
	private static final List<String> LABEL_PARAMETERS = List.of("Operator", "Inputs", "SourceBlock", "FunctionName",
			"MaskType");

	/** Number of rounds in which the labels of the blocks are refined by their neighbours. */
	private static final int REFINEMENT_ROUNDS = 3;

	private SimulinkCloneFragmentExtractor() {
		// utility class
	}

	/** Returns the systems of the model whose blocks are examined. */
	private static List<SimulinkBlock> getSystems(SimulinkModel model) {
		List<SimulinkBlock> systems = new ArrayList<>();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (block.hasSubBlocks() && !isInStateflowBlock(block)) {
				systems.add(block);
			}
		}
		return systems;
	}

	/** Returns whether the block is a Stateflow block or lies within one. */
	private static boolean isInStateflowBlock(SimulinkBlock block) {
		for (SimulinkBlock current = block; current != null; current = current.getParent()) {
			if (current instanceof StateflowBlock) {
				return true;
			}
		}
		return false;
	}

	/** Returns the non-trivial sub blocks of a system. */
	private static List<SimulinkBlock> getNonTrivialBlocks(SimulinkBlock system) {
		return CollectionUtils.filter(system.getSubBlocks(), block -> !TRIVIAL_BLOCK_TYPES.contains(block.getType()));
	}

	/** Returns the number of non-trivial blocks of the model. */
	/* package */ static int countNonTrivialBlocks(SimulinkModel model) {
		int count = 0;
		for (SimulinkBlock system : getSystems(model)) {
			count += getNonTrivialBlocks(system).size();
		}
		return count;
	}

	/** Returns the fragments of the model. */
	/* package */ static List<SimulinkCloneFragment> extractFragments(String uniformPath, SimulinkModel model) {
		List<SimulinkCloneFragment> fragments = new ArrayList<>();
		for (SimulinkBlock system : getSystems(model)) {
			List<SimulinkBlock> blocks = getNonTrivialBlocks(system);
			Set<SimulinkBlock> blockSet = Collections.newSetFromMap(new IdentityHashMap<>());
			blockSet.addAll(blocks);
			List<SimulinkLine> lines = CollectionUtils.filter(system.getContainedLines(),
					line -> line.getSrcPort() != null && line.getDstPort() != null
							&& blockSet.contains(line.getSrcPort().getBlock())
							&& blockSet.contains(line.getDstPort().getBlock()));

			for (Set<SimulinkBlock> component : findConnectedParts(blocks, lines)) {
				if (component.size() < 2) {
					continue;
				}
				List<SimulinkLine> componentLines = CollectionUtils.filter(lines,
						line -> component.contains(line.getSrcPort().getBlock()));
				List<String> blockNames = CollectionUtils.sort(CollectionUtils.map(component, SimulinkBlock::getName));
				fragments.add(new SimulinkCloneFragment(uniformPath, system.getId(), blockNames,
						computeHash(component, componentLines)));
			}
		}
		return fragments;
	}

	/** Returns the connected parts of the graph of the blocks and lines. */
	private static List<Set<SimulinkBlock>> findConnectedParts(List<SimulinkBlock> blocks, List<SimulinkLine> lines) {
		Map<SimulinkBlock, List<SimulinkBlock>> neighbours = new IdentityHashMap<>();
		for (SimulinkBlock block : blocks) {
			neighbours.put(block, new ArrayList<>());
		}
		for (SimulinkLine line : lines) {
			neighbours.get(line.getSrcPort().getBlock()).add(line.getDstPort().getBlock());
			neighbours.get(line.getDstPort().getBlock()).add(line.getSrcPort().getBlock());
		}

		List<Set<SimulinkBlock>> parts = new ArrayList<>();
		Set<SimulinkBlock> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		for (SimulinkBlock start : blocks) {
			if (!visited.add(start)) {
				continue;
			}
			Set<SimulinkBlock> part = Collections.newSetFromMap(new IdentityHashMap<>());
			List<SimulinkBlock> stack = new ArrayList<>(List.of(start));
			while (!stack.isEmpty()) {
				SimulinkBlock block = stack.remove(stack.size() - 1);
				part.add(block);
				for (SimulinkBlock neighbour : neighbours.get(block)) {
					if (visited.add(neighbour)) {
						stack.add(neighbour);
					}
				}
			}
			parts.add(part);
		}
		return parts;
	}

	/**
	 * Computes the hash of a fragment: each block starts with its normalized label, which is
	 * refined in rounds by the labels of its neighbours and the ports connecting them; the hash
	 * covers the sorted final labels and the sorted labelled lines.
	 */
	private static MD5Digest computeHash(Set<SimulinkBlock> blocks, List<SimulinkLine> lines) {
		Map<SimulinkBlock, String> labels = new HashMap<>();
		for (SimulinkBlock block : blocks) {
			labels.put(block, normalizedLabel(block));
		}
		for (int round = 0; round < REFINEMENT_ROUNDS; round++) {
			Map<SimulinkBlock, String> refined = new HashMap<>();
			for (SimulinkBlock block : blocks) {
				List<String> context = new ArrayList<>();
				for (SimulinkLine line : lines) {
					if (line.getSrcPort().getBlock() == block) {
						context.add("out" + line.getSrcPort().getIndex() + ">" + line.getDstPort().getIndex() + ":"
								+ labels.get(line.getDstPort().getBlock()));
					}
					if (line.getDstPort().getBlock() == block) {
						context.add("in" + line.getDstPort().getIndex() + "<" + line.getSrcPort().getIndex() + ":"
								+ labels.get(line.getSrcPort().getBlock()));
					}
				}
				Collections.sort(context);
				refined.put(block, Digester.createMD5Digest(labels.get(block) + "|" + String.join("|", context)));
			}
			labels = refined;
		}

		List<String> description = new ArrayList<>();
		for (SimulinkBlock block : blocks) {
			description.add("B" + labels.get(block));
		}
		for (SimulinkLine line : lines) {
			description.add("L" + labels.get(line.getSrcPort().getBlock()) + ":" + line.getSrcPort().getIndex() + ">"
					+ labels.get(line.getDstPort().getBlock()) + ":" + line.getDstPort().getIndex());
		}
		Collections.sort(description);
		return new MD5Digest(Digester.createBinaryMD5Digest(
				String.join("\n", description).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Returns the label of a block before refinement: its type and the parameters that change
	 * its function.
	 */
	private static String normalizedLabel(SimulinkBlock block) {
		StringBuilder label = new StringBuilder(block.getType());
		for (String parameter : LABEL_PARAMETERS) {
			String value = block.getParameter(parameter);
			if (value != null) {
				label.append('|').append(parameter).append('=').append(value);
			}
		}
		return label.toString();
	}
}
