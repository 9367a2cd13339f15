package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * Marker interface for poJos that are containers for option values for configuration
 * dialogs in the ui. Objects must be {@link Serializable}.
 */
public interface IOption extends Serializable {

	/**
	 * Checks if the options are valid and return error message if this is not the case
	 * or null if the options are correct. This method always shall return (no exception,
	 * e.g.).
	 */
	String validate();

}
