package com.melnevo.core;

/**
 * Constant values of the Melnevo Core Server
 */
public class MelnevoConstants {

	/** The product name of the installation */
	public static final String NAME = "Melnevo";
}
