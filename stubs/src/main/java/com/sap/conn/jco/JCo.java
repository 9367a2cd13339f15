// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** Entry point of JCo. */
public final class JCo {

	private JCo() {
	}

	/** Returns the version of the library. */
	public static String getVersion() {
		// Fixed text here, whereas JCo returns the loaded library's version.
		return "unavailable (SAP JCo is not part of this build)";
	}

	/** Returns default attributes for a bgRFC unit. */
	public static JCoBackgroundUnitAttributes createBackgroundUnitAttributes() {
		return new JCoBackgroundUnitAttributes();
	}

	/** Throws, as units can only be created with the SAP JCo library. */
	public static JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes attributes) throws JCoException {
		throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION,
				"Cannot create a bgRFC unit: the SAP JCo library is not available in this build of Melnevo.");
	}

	/** Returns the identifier of the unit with the given ID. */
	public static JCoUnitIdentifier createUnitIdentifier(String id, JCoUnitIdentifier.Type type) {
		return new JCoUnitIdentifier(id, type);
	}
}
