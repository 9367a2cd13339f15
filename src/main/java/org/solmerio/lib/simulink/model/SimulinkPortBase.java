package org.solmerio.lib.simulink.model;

/**
 * Base class of the ports of a {@link SimulinkBlock}. The index of a port is its number (e.g.
 * "1") for ordinary ports, or the name of a special port ("enable", "trigger", "ifaction",
 * "state", "LConn1", "RConn1", ...).
 */
public abstract class SimulinkPortBase {

	/** The block this port belongs to. */
	private final SimulinkBlock block;

	/** The index of this port. */
	private final String index;

	/** Constructor. */
	protected SimulinkPortBase(SimulinkBlock block, String index) {
		this.block = block;
		this.index = index;
	}

	/** Returns the block this port belongs to. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the index of this port. */
	public String getIndex() {
		return index;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return block.getId() + ":" + index;
	}
}
