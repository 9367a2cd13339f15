package org.solmerio.engine.core.bundle;

import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.ErrorLocation;

/** An error concerning the contents of a bundle, e.g. a processor class that cannot be found. */
public class BundleException extends DriverException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BundleException(EDriverExceptionType type, String message, ErrorLocation location) {
		super(type, message, location);
	}
}
