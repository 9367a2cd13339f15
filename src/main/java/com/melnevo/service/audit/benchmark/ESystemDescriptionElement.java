package com.melnevo.service.audit.benchmark;

/** Identifies the names of nodes of a SystemDescription XML file. */
public enum ESystemDescriptionElement {

	/** Starts the system information of a system description. */
	SYSTEM,

	/** Defines the description information content of a system description. */
	INFORMATION,

	/** Defines the meta data of a system description. */
	TAG,

	/** CQR parameters. */
	CQR_PARAMS
}
