package org.solmerio.engine.abap;

/** Supported field names in the Z_EXTERNAL_OBJECT_PATHS dump. */
public enum EThirdPartyObjectPathFields {
	/**
	 * "item" is lowercase, unlike the others, spelled as in the dump.
	 */
	item, OBJTYPE, OBJNAME, PATH
}
