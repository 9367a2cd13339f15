package org.solmerio.engine.index.configuration.model;

/**
 * Enum allowing to dynamically change the visibility of config options or
 * metrics/findings. See {@link ConfigurationItemBase#setVisibility}.
 */
public enum EConfigVisibility {
	/**
	 * All items that users generally should be able to configure. Not to be
	 * confused with {@link EFindingEnablement#DEFAULT}.
	 */
	DEFAULT,

	/** Configuration items that are only for advanced users. */
	ADVANCED,

	/** Configuration items for expert users only. */
	EXPERT,

	/**
	 * Experimental metrics/findings are usually implemented by a developer for
	 * their team.
	 */
	EXPERIMENTAL,

}
