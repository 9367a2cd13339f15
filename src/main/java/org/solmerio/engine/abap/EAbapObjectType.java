package org.solmerio.engine.abap;

/** Represents the set of recognized abap object types. */
public enum EAbapObjectType {
	/** ABAP reports, includes, and function modules */
	PROG(true, false),

	/** ABAP classes (including test class include) and interfaces */
	CLAS(true, false),
	
	/** Interface */
	INTF(true, false),

	/** ABAP function groups */
	FUGR(true, false),
	
	/** Enhancement object */
	ENHO(true, false),

	/** Type-pools and type-groups */
	TYPE(false, true),

	/** Service bindings */
	SUSO(false, false),

	/** Transaction codes */
	TRAN(false, false),

	/** Domains */
	DOMA(false, true),

	/** Data elements */
	DTEL(false, true),

	/** Structures */
	STRU(false, true),

	/** Tables */
	TABL(false, true),

	/** Table types */
	TTYP(false, true),

	/** View */
	VIEW(false, true),

	/** An object type not known to Melnevo (its name is kept as a string) */
	UNKNOWN(false, false);

	/** Whether this kind of object can contain source code */
	private final boolean isSourceCode;

	/** Whether this kind of object is defined in the data dictionary */
	private final boolean isDictionary;

	/** Constructor */
	EAbapObjectType(boolean isSourceCode, boolean isDictionary) {
		// The argument order is (isSourceCode, isDictionary). No constant sets both flags, and
		// SUSO and TRAN set neither.
		this.isSourceCode = isSourceCode;
		this.isDictionary = isDictionary;
	}

	/** Returns whether objects of this type can contain source code */
	public boolean isSourceCode() {
		return isSourceCode;
	}

	/** Returns whether this abap type is defined in the data dictionary */
	public boolean isDictionary() {
		return isDictionary;
	}

}
