package org.solmerio.engine.core.driver.error;

/** Where a driver error occurred, given by the class concerned. */
public class ErrorLocation {

	/** The class concerned. */
	private final Class<?> location;

	/** Constructor. */
	public ErrorLocation(Class<?> location) {
		this.location = location;
	}

	/** Returns the name of the class concerned. */
	@Override
	public String toString() {
		return location.getName();
	}
}
