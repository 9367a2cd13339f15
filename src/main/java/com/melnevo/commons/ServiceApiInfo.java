/*
 * Holds the server's supported API version range and an optional admin contact in final fields,
 * and Jackson builds it through the annotated constructor using the property names shared by
 * fields and parameters. isSupported passes the range check on to Version.isSatisfied, and
 * equality and hashing cover all three fields.
 */
package com.melnevo.commons;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.version.Version;

/** Information about the API the server offers. */
public final class ServiceApiInfo {

	/**
	 * The same constants name both the serialized fields and the creator parameters, so reading
	 * and writing use matching JSON keys.
	 */
	private static final String MAX_API_VERSION_PROPERTY = "maxApiVersion";
	private static final String MIN_API_VERSION_PROPERTY = "minApiVersion";
	private static final String ADMIN_CONTACT_PROPERTY = "adminContact";

	@JsonProperty(MAX_API_VERSION_PROPERTY)
	private final Version maxApiVersion;

	@JsonProperty(MIN_API_VERSION_PROPERTY)
	private final Version minApiVersion;

	@JsonProperty(ADMIN_CONTACT_PROPERTY)
	private final @Nullable String adminContact;

	@JsonCreator
	public ServiceApiInfo(@JsonProperty(MAX_API_VERSION_PROPERTY) Version maxApiVersion,
						  @JsonProperty(MIN_API_VERSION_PROPERTY) Version minApiVersion,
						  @JsonProperty(ADMIN_CONTACT_PROPERTY) String adminContact) {
		// Both versions are required, so JSON without either fails here with a
		// NullPointerException, while a missing adminContact is stored as null.
		Objects.requireNonNull(maxApiVersion);
		Objects.requireNonNull(minApiVersion);
		this.maxApiVersion = maxApiVersion;
		this.minApiVersion = minApiVersion;
		this.adminContact = adminContact;
	}

	/** The maximum API version supported by the server. */
	public Version getMaxApiVersion() {
		return maxApiVersion;
	}

	/** Minimum API version supported by the server. */
	public Version getMinApiVersion() {
		return minApiVersion;
	}

	/** The contact address of the server's administrator. */
	public Optional<String> getAdminContact() {
		return Optional.ofNullable(adminContact);
	}

	/**
	 * Returns whether the given client API version is supported by the TS instance with this API info.
	 */
	public boolean isSupported(Version requiredVersion) {
		// The upper bound goes first, then the lower bound, in the order isSatisfied takes them.
		return requiredVersion.isSatisfied(maxApiVersion, minApiVersion);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ServiceApiInfo that = (ServiceApiInfo) o;
		return Objects.equals(maxApiVersion, that.maxApiVersion) &&
				Objects.equals(minApiVersion, that.minApiVersion) &&
				Objects.equals(adminContact, that.adminContact);
	}

	@Override
	public int hashCode() {
		return Objects.hash(maxApiVersion, minApiVersion, adminContact);
	}

	@Override
	public String toString() {
		// Fields are read by reflection and listed sorted by name, so no field list has to be kept
		// here.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
