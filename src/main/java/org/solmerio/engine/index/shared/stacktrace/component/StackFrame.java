package org.solmerio.engine.index.shared.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * One frame of a {@link Stacktrace}: the called method of a class and, if the trace names it, the source location.
 * The uniform path of the source file is filled in later, when it can be resolved in the project.
 */
public class StackFrame {

	/** The fully qualified name of the class. */
	@JsonProperty("className")
	private final String className;

	/** The name of the method. */
	@JsonProperty("methodName")
	private final String methodName;

	/** The source location, or null if the stacktrace gives none (e.g. "Unknown Source"). */
	@JsonProperty("location")
	@Nullable
	private final Location location;

	/** The uniform path of the source file, or null if not (yet) resolved. */
	@JsonProperty("uniformPath")
	@Nullable
	private String uniformPath;

	/** Constructor. */
	@JsonCreator
	private StackFrame(@JsonProperty("className") String className, @JsonProperty("methodName") String methodName,
			@JsonProperty("location") @Nullable Location location) {
		this.className = className;
		this.methodName = methodName;
		this.location = location;
	}

	/** Creates a stack frame with a source location. */
	public static StackFrame withLocation(String className, String methodName, Location location) {
		return new StackFrame(className, methodName, location);
	}

	/** Creates a stack frame without a source location. */
	public static StackFrame withoutLocation(String className, String methodName) {
		return new StackFrame(className, methodName, null);
	}

	/** Returns the {@link #className}. */
	public String getClassName() {
		return className;
	}

	/** Returns the {@link #methodName}. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the {@link #location} (may be null). */
	public @Nullable Location getLocation() {
		return location;
	}

	/** Returns the {@link #uniformPath} (may be null). */
	public @Nullable String getUniformPath() {
		return uniformPath;
	}

	/** Sets the {@link #uniformPath}. */
	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String result = "at " + className + "." + methodName;
		if (location != null) {
			result += "(" + location + ")";
		}
		return result;
	}
}
