/*
 * Column names of object metadata records; AbapUtils uses the OBJTYPE and OBJNAME names as keys.
 */
package org.solmerio.engine.abap;

public enum EObjectMetaDataFields {

	// item marks csv header line
	item, 
	CDAT, 
	UDAT, 
	UTIME, 
	UNAM, 
	DEVCLASS, 
	OBJNAME,
	OBJTYPE,
	TADIR_OBJNAME,
	PATH,
	PROGNAME, 
	TR_ID, 
	TR_TEXT, 
	IS_RFC_FUNCTION, 
	DDIC_OBJTYPE, 
	TASK_ID,
	GENERATION,
	ORIGIN_SYSTEM,
	AUTH_GROUP,
	PROGRAM_TYPE,
}
