// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** The import or export parameters of a function. */
public interface JCoParameterList extends Iterable<JCoField> {

	/** Returns a byte array parameter. */
	byte[] getByteArray(String name);

	/** Returns a character parameter. */
	char getChar(String name);

	/** Returns a string parameter. */
	String getString(String name);

	/** Returns an integer parameter. */
	int getInt(String name);

	/** Sets a string parameter. */
	void setValue(String name, String value);

	/** Sets a character parameter. */
	void setValue(String name, char value);
}
