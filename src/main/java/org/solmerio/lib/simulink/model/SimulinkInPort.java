package org.solmerio.lib.simulink.model;

/** An input port of a block. At most one line ends at an input port. */
public class SimulinkInPort extends SimulinkPortBase {

	/** The line ending at this port, or <code>null</code>. */
	private SimulinkLine line;

	/** Constructor. */
	public SimulinkInPort(SimulinkBlock block, String index) {
		super(block, index);
	}

	/** Returns the line ending at this port, or <code>null</code> if the port is not connected. */
	public SimulinkLine getLine() {
		return line;
	}

	/** Sets the line ending at this port. */
	/* package */ void setLine(SimulinkLine line) {
		this.line = line;
	}
}
