package com.melnevo.service.audit.benchmark;

/** Identifies the attribute names of a SystemDescription XML file. */
public enum ESystemDescriptionAttribute {

	/** the system display name. */
	NAME,

	/** the company owning the system. */
	COMPANY,

	/** the language the system was written in. */
	LANGUAGE,

	/** the version of the system */
	VERSION,

	/** the date at which the system was analyzed */
	DATE,

	/** the domain of the system */
	DOMAIN,

	/** the value of the tag */
	VALUE,
}
