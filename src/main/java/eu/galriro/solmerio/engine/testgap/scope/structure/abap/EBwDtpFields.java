package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

/** This is an enumeration to represent BW DTP relevant fields. */
public enum EBwDtpFields {

	/** RSBKDTP field of a data transfer process. */
	RSBKDTP,

	/** SRC field of a data transfer process - the name of the source. */
	SRC,

	/** SRCTP field of a data transfer process - the type of the source. */
	SRCTP,

	/** SRCTLOGO field of a data transfer process - the subtype of the source. */
	SRCTLOGO,

	/** TGT field of a data transfer process - the name of the target. */
	TGT,

	/** TGTTP field of a data transfer process - the type of the target. */
	TGTTP,

	/** TGTTLOGO field of a data transfer process - the subtype of the target. */
	TGTTLOGO,

	/** The id of the DTP. */
	DTP;
}
