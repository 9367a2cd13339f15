package org.solmerio.lib.commons.system;

/** Access to the Java system properties of this process. */
public final class SystemProperties {

	private SystemProperties() {
		// utility class
	}

	/**
	 * Returns the value of the system property with the given name, or {@code null} if it is not set. No property has
	 * an empty name (the id of a feature toggle standing for none), so it has no value.
	 */
	public static String get(String name) {
		if (name.isEmpty()) {
			return null;
		}
		return System.getProperty(name);
	}

	/** Sets the system property with the given name to the given value. */
	public static void set(String name, String value) {
		System.setProperty(name, value);
	}
}
