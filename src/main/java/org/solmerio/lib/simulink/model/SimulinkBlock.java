package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A block of a Simulink model. Blocks with a system (subsystems, the model itself) contain sub
 * blocks and the lines between them. Parameters that a block does not set itself are taken from
 * the block parameter defaults of its model.
 */
public class SimulinkBlock extends SimulinkElementBase {

	/** Name of the parameter naming the library block of a library link. */
	public static final String SOURCE_BLOCK_PARAMETER = "SourceBlock";

	/** The type of the block (its "BlockType"). */
	private final String type;

	/** The name of the block. */
	private final String name;

	/** The parent block, or <code>null</code> for the model. */
	private SimulinkBlock parent;

	/** The sub blocks by name. */
	private final Map<String, SimulinkBlock> subBlocks = new LinkedHashMap<>();

	/** The input ports by index. */
	private final Map<String, SimulinkInPort> inPorts = new LinkedHashMap<>();

	/** The output ports by index. */
	private final Map<String, SimulinkOutPort> outPorts = new LinkedHashMap<>();

	/** The lines of the system of this block. */
	private final List<SimulinkLine> containedLines = new ArrayList<>();

	/** Constructor. */
	public SimulinkBlock(String type, String name) {
		this.type = type;
		this.name = name;
	}

	/** Returns the type of the block, e.g. "SubSystem", "Inport" or "Gain". */
	public String getType() {
		return type;
	}

	/** Returns the name of the block. */
	public String getName() {
		return name;
	}

	/** Returns the parent block, or <code>null</code> for the model. */
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Returns the model this block belongs to, or <code>null</code> if it is not part of one. */
	public SimulinkModel getModel() {
		SimulinkBlock block = this;
		while (block.parent != null) {
			block = block.parent;
		}
		if (block instanceof SimulinkModel) {
			return (SimulinkModel) block;
		}
		return null;
	}

	/**
	 * Returns the full name of the block: the names from the model down to this block, separated
	 * by '/'. A '/' within a name is doubled.
	 */
	@Override
	public String getId() {
		String escapedName = name.replace("/", "//");
		if (parent == null) {
			return escapedName;
		}
		return parent.getId() + "/" + escapedName;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Parameters the block does not set itself come from the block parameter defaults of the
	 * model for the block's type.
	 */
	@Override
	public String getParameter(String name) {
		String value = super.getParameter(name);
		if (value == null) {
			SimulinkModel model = getModel();
			if (model != null && model != this) {
				return model.getDefaultParameter(type, name);
			}
		}
		return value;
	}

	/** Returns the sub blocks in the order of the model file. */
	public Collection<SimulinkBlock> getSubBlocks() {
		return Collections.unmodifiableCollection(subBlocks.values());
	}

	/** Returns the sub block with the given name, or <code>null</code>. */
	public SimulinkBlock getSubBlock(String name) {
		return subBlocks.get(name);
	}

	/** Returns whether this block has sub blocks. */
	public boolean hasSubBlocks() {
		return !subBlocks.isEmpty();
	}

	/**
	 * Adds a sub block. Returns <code>false</code> (and leaves the block unchanged) if a sub block
	 * of the same name exists.
	 */
	public boolean addSubBlock(SimulinkBlock block) {
		if (subBlocks.containsKey(block.getName())) {
			return false;
		}
		subBlocks.put(block.getName(), block);
		block.parent = this;
		return true;
	}

	/** Returns the input port with the given index, or <code>null</code>. */
	public SimulinkInPort getInPort(String index) {
		return inPorts.get(index);
	}

	/** Returns the output port with the given index, or <code>null</code>. */
	public SimulinkOutPort getOutPort(String index) {
		return outPorts.get(index);
	}

	/** Returns the input port with the given index, creating it if needed. */
	public SimulinkInPort getOrCreateInPort(String index) {
		return inPorts.computeIfAbsent(index, key -> new SimulinkInPort(this, key));
	}

	/** Returns the output port with the given index, creating it if needed. */
	public SimulinkOutPort getOrCreateOutPort(String index) {
		return outPorts.computeIfAbsent(index, key -> new SimulinkOutPort(this, key));
	}

	/** Returns the lines ending at the input ports of this block. */
	public List<SimulinkLine> getInLines() {
		List<SimulinkLine> lines = new ArrayList<>();
		for (SimulinkInPort port : inPorts.values()) {
			if (port.getLine() != null) {
				lines.add(port.getLine());
			}
		}
		return lines;
	}

	/** Returns the lines starting at the output ports of this block. */
	public List<SimulinkLine> getOutLines() {
		List<SimulinkLine> lines = new ArrayList<>();
		for (SimulinkOutPort port : outPorts.values()) {
			lines.addAll(port.getLines());
		}
		return lines;
	}

	/** Returns the lines of the system of this block (not those of its sub blocks' systems). */
	public List<SimulinkLine> getContainedLines() {
		return Collections.unmodifiableList(containedLines);
	}

	/** Returns the lines of the system of this block and of all systems below it. */
	public List<SimulinkLine> getContainedLinesRecursively() {
		List<SimulinkLine> lines = new ArrayList<>(containedLines);
		for (SimulinkBlock subBlock : subBlocks.values()) {
			lines.addAll(subBlock.getContainedLinesRecursively());
		}
		return lines;
	}

	/** Adds a line to the system of this block. */
	/* package */ void addContainedLine(SimulinkLine line) {
		containedLines.add(line);
	}

	/** Returns the "SourceBlock" parameter, i.e. the library block a link refers to, or <code>null</code>. */
	public String getSourceBlock() {
		return getParameter(SOURCE_BLOCK_PARAMETER);
	}

	/**
	 * Returns the information on the library block this block links to, or <code>null</code> if
	 * the block is no library link.
	 */
	public ReferencedBlockInfo getReferencedBlockInfo() {
		String sourceBlock = super.getParameter(SOURCE_BLOCK_PARAMETER);
		if (sourceBlock == null || sourceBlock.isEmpty()) {
			return null;
		}
		return new ReferencedBlockInfo(sourceBlock);
	}
}
