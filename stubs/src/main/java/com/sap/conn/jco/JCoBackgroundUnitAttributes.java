// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco;

/** Attributes of a bgRFC unit. */
public class JCoBackgroundUnitAttributes {
}
