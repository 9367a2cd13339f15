package org.solmerio.engine.service.doc;

/**
 * The different scopes of services. We assume the services are mutually disjoint, thus each service is either global
 * or belongs to a single project but not both.
 */
public enum ESolmeRioServiceScope {

	/** Project-related or sub-services. */
	PROJECT,

	/** The global services. */
	GLOBAL;

}
