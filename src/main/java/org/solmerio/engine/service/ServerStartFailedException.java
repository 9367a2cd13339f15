package org.solmerio.engine.service;

/**
 * Runtime exception which is thrown when the server could not be started.
 */
public class ServerStartFailedException extends RuntimeException {

	/**
	 * Wraps any failure thrown while configuring or starting the server, so callers see a single
	 * unchecked type.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor with cause. */
	public ServerStartFailedException(Throwable cause) {
		super(cause);
	}
}
