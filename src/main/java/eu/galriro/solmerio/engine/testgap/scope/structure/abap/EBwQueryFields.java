package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

/** This is an enumeration to represent BW query relevant fields. */
public enum EBwQueryFields {

	/** RSRREPDIR field of a BEx query. */
	RSRREPDIR,

	/** INFOCUBE field of a BEx query. */
	INFOCUBE,

	/** COMPID field of a BEx query. */
	COMPID,

	/** RNAME field of a BEx query. */
	RNAME,

	/** COMPUID field of a BEx query. */
	COMPUID;
}
