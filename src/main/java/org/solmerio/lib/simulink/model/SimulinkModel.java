package org.solmerio.lib.simulink.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A Simulink model or library: the root block of the block tree. Its parameters are those of the
 * model section of the file; it also holds the block parameter defaults and the Stateflow
 * machine.
 */
public class SimulinkModel extends SimulinkBlock {

	/** Key of the defaults that apply to blocks of every type. */
	private static final String ALL_BLOCK_TYPES = "";

	/** Whether this is a library. */
	private final boolean library;

	/** The block parameter defaults: block type to parameter name to value. */
	private final Map<String, Map<String, String>> defaultParameters = new HashMap<>();

	/** The Stateflow machine, or <code>null</code>. */
	private StateflowMachine stateflowMachine;

	/**
	 * Constructor.
	 *
	 * @param type
	 *            the kind of block diagram: "Model", "Library" or "Subsystem".
	 */
	public SimulinkModel(String type, String name, boolean library) {
		super(type, name);
		this.library = library;
	}

	/** Returns whether this is a library. */
	public boolean isLibrary() {
		return library;
	}

	/** Returns the Stateflow machine of the model, or <code>null</code> if it has no charts. */
	public StateflowMachine getStateflowMachine() {
		return stateflowMachine;
	}

	/** Sets the Stateflow machine. */
	public void setStateflowMachine(StateflowMachine stateflowMachine) {
		this.stateflowMachine = stateflowMachine;
	}

	/**
	 * Sets a block parameter default for the given block type. A <code>null</code> type sets a
	 * default for all block types.
	 */
	public void setDefaultParameter(String blockType, String name, String value) {
		defaultParameters.computeIfAbsent(blockType == null ? ALL_BLOCK_TYPES : blockType, key -> new HashMap<>())
				.put(name, value);
	}

	/**
	 * Returns the default of the given parameter for blocks of the given type, or
	 * <code>null</code>.
	 */
	public String getDefaultParameter(String blockType, String name) {
		Map<String, String> typeDefaults = defaultParameters.get(blockType);
		if (typeDefaults != null && typeDefaults.containsKey(name)) {
			return typeDefaults.get(name);
		}
		Map<String, String> allDefaults = defaultParameters.get(ALL_BLOCK_TYPES);
		if (allDefaults != null) {
			return allDefaults.get(name);
		}
		return null;
	}

	/**
	 * Returns the block with the given full name (starting with the model name, e.g.
	 * <code>model/Sub/Gain</code>), or <code>null</code>.
	 */
	public SimulinkBlock getBlock(String id) {
		List<String> names = SimulinkUtils.splitSimulinkId(id);
		if (names.isEmpty() || !names.get(0).equals(getName())) {
			return null;
		}
		SimulinkBlock block = this;
		for (int i = 1; i < names.size() && block != null; i++) {
			block = block.getSubBlock(names.get(i));
		}
		return block;
	}
}
