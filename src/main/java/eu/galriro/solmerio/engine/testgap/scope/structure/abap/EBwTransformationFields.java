package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

/** This is an enumeration to represent BW transformation relevant fields. */
public enum EBwTransformationFields {

	/** RSTRAN field of a transformation. */
	RSTRAN,

	/** SOURCENAME field of a transformation. */
	SOURCENAME,

	/** SOURCETYPE field of a transformation. */
	SOURCETYPE,

	/** SOURCESUBTYPE field of a transformation. */
	SOURCESUBTYPE,

	/** TARGETNAME field of a transformation. */
	TARGETNAME,

	/** TARGETTYPE field of a transformation. */
	TARGETTYPE,

	/** TARGETSUBTYPE field of a transformation. */
	TARGETSUBTYPE,

	/** TRANPROG field of a transformation. */
	TRANPROG,

	/** TRANID field of a transformation. */
	TRANID;
}
