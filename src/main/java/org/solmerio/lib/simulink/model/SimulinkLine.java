package org.solmerio.lib.simulink.model;

/**
 * A line (signal) of a Simulink model from an output port to an input port. A branched signal of
 * the model file gives one line per destination. Unconnected lines (kept only on request when
 * building the model) lack the source or the destination port.
 */
public class SimulinkLine extends SimulinkElementBase {

	/** The source port, or <code>null</code>. */
	private final SimulinkOutPort srcPort;

	/** The destination port, or <code>null</code>. */
	private final SimulinkInPort dstPort;

	/**
	 * Creates a line and connects it to the given ports (either may be <code>null</code>) and adds
	 * it to the lines of the container.
	 */
	public SimulinkLine(SimulinkOutPort srcPort, SimulinkInPort dstPort, SimulinkBlock container) {
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		if (srcPort != null) {
			srcPort.addLine(this);
		}
		if (dstPort != null) {
			dstPort.setLine(this);
		}
		container.addContainedLine(this);
	}

	/** Returns the source port, or <code>null</code> if the line has no source. */
	public SimulinkOutPort getSrcPort() {
		return srcPort;
	}

	/** Returns the destination port, or <code>null</code> if the line has no destination. */
	public SimulinkInPort getDstPort() {
		return dstPort;
	}

	/**
	 * Returns the id of the line, made of its source and destination ports, e.g.
	 * <code>model/Gain:1-&gt;model/Out1:1</code>.
	 */
	@Override
	public String getId() {
		return String.valueOf(srcPort) + "->" + dstPort;
	}
}
