package com.melnevo.jsbuild.compiler;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Thrown if the Closure compiler reports errors for a script. The errors themselves have been
 * logged already.
 */
public class CompilationException extends SolmeRioException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CompilationException(String message) {
		super(message);
	}
}
