/*
 * Pairs a local resource reference with an optional branch name; the resource is required and the
 * branch may be null, which getBranch exposes as an empty Optional. Equality and hashing use both
 * values, so the same resource on different branches, or with and without a branch, compares
 * unequal.
 */
package com.melnevo.ide.commons.model;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;
import java.util.Optional;

public class VcsResourceReference {

	private final ResourceReference resource;
	private final String branch;

	public VcsResourceReference(ResourceReference resource, String branch) {
		this.resource = Objects.requireNonNull(resource);
		this.branch = branch;
	}

	public ResourceReference getResource() {
		return resource;
	}

	public Optional<String> getBranch() {
		return Optional.ofNullable(branch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(resource, branch);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		VcsResourceReference that = (VcsResourceReference) other;
		return Objects.equals(resource, that.resource) && Objects.equals(branch, that.branch);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
