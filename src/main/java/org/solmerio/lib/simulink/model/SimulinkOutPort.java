package org.solmerio.lib.simulink.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An output port of a block. Several lines may start at an output port (one for each branch of
 * the signal).
 */
public class SimulinkOutPort extends SimulinkPortBase {

	/** The lines starting at this port. */
	private final Set<SimulinkLine> lines = new LinkedHashSet<>();

	/** Constructor. */
	public SimulinkOutPort(SimulinkBlock block, String index) {
		super(block, index);
	}

	/** Returns the lines starting at this port. */
	public Set<SimulinkLine> getLines() {
		return Collections.unmodifiableSet(lines);
	}

	/** Adds a line starting at this port. */
	/* package */ void addLine(SimulinkLine line) {
		lines.add(line);
	}
}
