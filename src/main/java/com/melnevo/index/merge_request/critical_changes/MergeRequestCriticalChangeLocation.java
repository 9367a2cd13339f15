package com.melnevo.index.merge_request.critical_changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeRequestChangedMethod;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This class stores the location where a critical change happens. A critical change can only occur in a changed file or
 * a method. The attributes from a file and a method that represent a location are combined into one here. The method
 * name will be absent when we are referring to a file.
 */
@IndexValueClass
public final class MergeRequestCriticalChangeLocation implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private final String uniformFilePath;
	private final String methodName;

	private final int methodStartOffset;

	private final int methodEndOffset;

	/** This private Constructor exists to enable the json serializer to create objects of this class. */
	@JsonCreator
	private MergeRequestCriticalChangeLocation(@JsonProperty("uniformFilePath") String uniformFilePath,
											   @JsonProperty("methodName") String methodName,
											   @JsonProperty("methodStartOffset") int methodStartOffset,
											   @JsonProperty("methodEndOffset") int methodEndOffset) {
		this.uniformFilePath = uniformFilePath;
		this.methodName = methodName;
		this.methodStartOffset = methodStartOffset;
		this.methodEndOffset = methodEndOffset;
	}

	/** Returns whether this location refers to a method. */
	@JsonGetter("isMethodLocation")
	public boolean isMethodLocation() {
		// A file location is marked only by a null method name; the offsets are then -1.
		return this.methodName != null;
	}

	/** Returns the file path, extended by the method name if this is a method location. */
	@JsonGetter("fullLocationName")
	public String getFullLocationName() {
		if (methodName != null) {
			// A method location reads as path, "#", name and "(…)", e.g. "src/A.java#run(…)"; the
			// arguments are not stored.
			return uniformFilePath + "#" + methodName + "(…)";
		}
		return uniformFilePath;
	}

	/** Creates a new location for a changed file. */
	public static MergeRequestCriticalChangeLocation forChangedFile(String uniformFilePath) {
		// The offsets -1 mark "no method region"; equals and hashCode still compare them, so two
		// file locations are equal exactly when their paths are equal.
		return new MergeRequestCriticalChangeLocation(uniformFilePath, null, -1, -1);
	}

	/** Creates a new location for a changed method. */
	public static MergeRequestCriticalChangeLocation forChangedMethod(MergeRequestChangedMethod changedMethod) {
		return forChangedMethod(changedMethod.location().getUniformPath(), changedMethod.methodName(),
				changedMethod.location().getRegion().getStart(), changedMethod.location().getRegion().getEnd());
	}

	/** Creates a new location for a changed method. */
	public static MergeRequestCriticalChangeLocation forChangedMethod(String uniformFilePath, String methodName,
																	  int methodStartOffset, int methodEndOffset) {
		return new MergeRequestCriticalChangeLocation(uniformFilePath, methodName, methodStartOffset, methodEndOffset);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MergeRequestCriticalChangeLocation) {
			MergeRequestCriticalChangeLocation that = (MergeRequestCriticalChangeLocation) o;
			// All four fields take part, so the same method name at different offsets in one file
			// gives distinct locations.
			return methodStartOffset == that.methodStartOffset && methodEndOffset == that.methodEndOffset &&
					Objects.equals(uniformFilePath, that.uniformFilePath) &&
					Objects.equals(methodName, that.methodName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformFilePath, methodName, methodStartOffset, methodEndOffset);
	}

	@Override
	public String toString() {
		return getFullLocationName();
	}
}
