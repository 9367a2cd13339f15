package org.solmerio.engine.service.shared;

/** Service-related constants */
public class ServiceConstants {

	/** Prefix for referencing a stored project: p/<PROJECT_NAME> */
	public static final String PROJECT_PREFIX = "p/";

	/** Name of the call parameter for recursive operations. */
	public static final String CALL_PARAMETER_RECURSIVE = "recursive";
}
