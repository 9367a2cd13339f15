package org.solmerio.engine.core.core;

/**
 * Marker interface for objects whose annotated members form parameters of the processor that
 * holds them in an {@link ASolmeRioParameterObject} field.
 */
public interface ISolmeRioParameterObject {
	// marker
}
