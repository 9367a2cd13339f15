// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.webservices;

/** Client for the identities of a collection. */
public interface IIdentityManagementService2 {

	/** Returns the identity found by the search factor and value, or null. */
	TeamFoundationIdentity readIdentity(IdentitySearchFactor searchFactor, String searchValue,
			MembershipQuery membership, ReadIdentityOptions options);

	/** Returns the identities of the descriptors. */
	TeamFoundationIdentity[] readIdentities(IdentityDescriptor[] descriptors, MembershipQuery membership,
			ReadIdentityOptions options, String[] propertyNameFilters, IdentityPropertyScope propertyScope);
}
