package org.solmerio.lib.simulink.ui;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.simulink.builder.SimulinkRegistry;
import org.solmerio.lib.simulink.model.ReferencedBlockInfo;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;

/**
 * UI data of the system of a block (or of the model): its blocks, with their positions, labels
 * and library links, and its lines. This is the plain form the model view needs; the drawing is
 * left to the UI.
 */
public class SimulinkBlockUIData extends SimulinkUiDataBase {

	/** The sub blocks. */
	@JsonProperty("blocks")
	public final List<BlockData> blocks = new ArrayList<>();

	/** The lines between the sub blocks. */
	@JsonProperty("lines")
	public final List<LineData> lines = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param modelResolver
	 *            resolves the uniform path of the library a library link refers to.
	 * @param opaqueLibraries
	 *            tells for the referenced block name of a library link (e.g. <code>lib/Sub</code>)
	 *            whether its library is opaque, i.e. shown as a block without a link into the
	 *            library.
	 */
	public SimulinkBlockUIData(SimulinkBlock block, IModelResolver modelResolver, Predicate<String> opaqueLibraries) {
		super(block.getId(), block.getName());
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			blocks.add(new BlockData(subBlock, modelResolver, opaqueLibraries));
		}
		for (SimulinkLine line : block.getContainedLines()) {
			lines.add(new LineData(line));
		}
	}

	/** Resolves the uniform path of the model that contains a block. */
	public interface IModelResolver {

		/**
		 * Returns the uniform path of the model with the given name that contains the block with
		 * the given full name, or <code>null</code> if unknown.
		 */
		String resolveModelPath(String modelName, String containedBlock);
	}

	/** UI data of a block. */
	public static class BlockData {

		/** The name. */
		@JsonProperty("name")
		public final String name;

		/** The block type. */
		@JsonProperty("type")
		public final String type;

		/** The label (see {@link SimulinkRegistry#getLabel(SimulinkBlock)}), or <code>null</code>. */
		@JsonProperty("label")
		public final String label;

		/** The "Position" parameter: left, top, right, bottom. */
		@JsonProperty("position")
		public final String position;

		/** Whether the block has contents to open (a subsystem or a chart). */
		@JsonProperty("hasContents")
		public final boolean hasContents;

		/** The referenced block name of a library link, or <code>null</code>. */
		@JsonProperty("referencedBlock")
		public final String referencedBlock;

		/**
		 * The uniform path of the library of a library link, or <code>null</code> if unknown or
		 * the library is opaque.
		 */
		@JsonProperty("libraryPath")
		public final String libraryPath;

		/** Constructor. */
		private BlockData(SimulinkBlock block, IModelResolver modelResolver, Predicate<String> opaqueLibraries) {
			name = block.getName();
			type = block.getType();
			label = SimulinkRegistry.getInstance().getLabel(block);
			position = block.getParameter("Position");
			hasContents = block.hasSubBlocks() || block instanceof StateflowBlock;
			ReferencedBlockInfo reference = block.getReferencedBlockInfo();
			if (reference == null) {
				referencedBlock = null;
				libraryPath = null;
			} else {
				referencedBlock = reference.getBlockName();
				String libraryName = referencedBlock.split("/", 2)[0];
				if (opaqueLibraries.test(referencedBlock)) {
					libraryPath = null;
				} else {
					libraryPath = modelResolver.resolveModelPath(libraryName, referencedBlock);
				}
			}
		}
	}

	/** UI data of a line. */
	public static class LineData {

		/** The name of the source block, or <code>null</code>. */
		@JsonProperty("srcBlock")
		public final String srcBlock;

		/** The source port index, or <code>null</code>. */
		@JsonProperty("srcPort")
		public final String srcPort;

		/** The name of the destination block, or <code>null</code>. */
		@JsonProperty("dstBlock")
		public final String dstBlock;

		/** The destination port index, or <code>null</code>. */
		@JsonProperty("dstPort")
		public final String dstPort;

		/** The name of the signal, or <code>null</code>. */
		@JsonProperty("signalName")
		public final String signalName;

		/** The "Points" parameter (the bends of the line), or <code>null</code>. */
		@JsonProperty("points")
		public final String points;

		/** Constructor. */
		private LineData(SimulinkLine line) {
			srcBlock = line.getSrcPort() == null ? null : line.getSrcPort().getBlock().getName();
			srcPort = line.getSrcPort() == null ? null : line.getSrcPort().getIndex();
			dstBlock = line.getDstPort() == null ? null : line.getDstPort().getBlock().getName();
			dstPort = line.getDstPort() == null ? null : line.getDstPort().getIndex();
			signalName = line.getParameter("Name");
			points = line.getParameter("Points");
		}
	}
}
