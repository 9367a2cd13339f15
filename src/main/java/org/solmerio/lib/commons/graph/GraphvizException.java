package org.solmerio.lib.commons.graph;

/**
 * Thrown if GraphViz could not lay out or render a graph, e.g. because it is not installed.
 */
public class GraphvizException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GraphvizException(String message) {
		super(message);
	}

	/** Constructor. */
	public GraphvizException(String message, Throwable cause) {
		super(message, cause);
	}
}
