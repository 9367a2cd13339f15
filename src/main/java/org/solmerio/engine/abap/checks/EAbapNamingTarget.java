package org.solmerio.engine.abap.checks;

/** The type of ABAP object a naming rule applies to or ALL */
public enum EAbapNamingTarget {
	/**
	 * Except for ALL and FUMO, these names must equal EAbapObjectType names, since appliesTo maps
	 * types across with valueOf.
	 */
	PROG, CLAS, INTF, FUGR, ENHO, FUMO, ALL
}
