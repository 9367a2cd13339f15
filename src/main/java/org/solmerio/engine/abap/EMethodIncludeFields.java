package org.solmerio.engine.abap;

public enum EMethodIncludeFields {
	
	// item marks csv header line
	item, 
	/**
	 * The constant names serve as column keys, so their spelling must match the input exactly.
	 */
	CLSNAME, 
	CPDNAME, 
	INCNAME, 
	OFFSET, 
	START_LINE, 
	
}
