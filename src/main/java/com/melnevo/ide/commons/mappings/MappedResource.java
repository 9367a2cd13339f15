/*
 * Holds a project name and a uniform path for a resource after local-to-Melnevo prefix mapping, as
 * returned by the getMappedResource methods. Two instances are equal, and hash alike, when both
 * fields are equal.
 */
package com.melnevo.ide.commons.mappings;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Representing a resource in a Melnevo Uniform Path namespace.
 */
public final class MappedResource {

	private final String projectName;

	private final UniformPath uniformPath;

	/**
	 * Neither argument is checked, so either may be null, and two null fields count as equal in
	 * equals.
	 */
	public MappedResource(String projectName, UniformPath uniformPath) {
		this.uniformPath = uniformPath;
		this.projectName = projectName;
	}

	public String getProjectName() {
		return projectName;
	}

	public UniformPath getUniformPath() {
		return uniformPath;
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
		MappedResource that = (MappedResource) other;
		return Objects.equals(projectName, that.projectName) &&
				Objects.equals(uniformPath, that.uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(projectName, uniformPath);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
