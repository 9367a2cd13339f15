/*
 * Turns the start and end revision settings into the optional strings used by the parent
 * descriptor. The settings are stored as ints, and 0 means unset. Both getters pass the value to
 * checkNonNegative before converting it. They return the decimal string for a positive value and
 * null for zero.
 */
package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;

/**
 * Base class for connector descriptors using a numeric revision scheme, like Subversion.
 */
public abstract class NumericRevisionRepositoryConnectorDescriptorBase extends
		AccountBasedRepositoryConnectorDescriptorBase {

	/** The first revision that should be read */
	@AConfigExposed(name = "Start revision", 
			visibility = EConfigVisibility.ADVANCED, 
			description = "The first revision to be read. If left at 0, the entire history will be read.")
	protected int startRevision = 0;
	
	/** The last revision that should be read */
	@AConfigExposed(name = "End revision", 
			visibility = EConfigVisibility.EXPERT, 
			description = "The last revision to be read. If left at 0, the history up to the latest revision is read.")
	protected int endRevision = 0;

	/**
	 * Constructor.
	 */
	protected NumericRevisionRepositoryConnectorDescriptorBase(String name,	
			String toolUrl,	String description,
			AccountCredentials credentials, String pathSuffix) {
		super(name, toolUrl, description, credentials, pathSuffix);
	}

	/** {@inheritDoc} */
	@Override
	protected String getStartRevision()
			throws ProjectConfigurationException {
		checkNonNegative(startRevision, "Start revision");
		// Only positive values are passed on; for example, 42 becomes "42".
		if (startRevision > 0) {
			return Integer.toString(startRevision);
		}
		// Zero yields null, which the field description says means reading the entire history.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected String getEndRevision()
			throws ProjectConfigurationException {
		checkNonNegative(endRevision, "End revision");
		if (endRevision > 0) {
			return Integer.toString(endRevision);
		}
		// Zero yields null, which the field description says means reading up to the latest
		// revision.
		return null;
	}

}
