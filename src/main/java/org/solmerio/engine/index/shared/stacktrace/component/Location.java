package org.solmerio.engine.index.shared.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** The source location of a {@link StackFrame}: a file name and a line number in it. */
public class Location {

	/** The name of the file (without directories, as printed in the stacktrace). */
	@JsonProperty("fileName")
	private final String fileName;

	/** The line number in the file. */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	/** Constructor. */
	@JsonCreator
	public Location(@JsonProperty("fileName") String fileName, @JsonProperty("lineNumber") int lineNumber) {
		this.fileName = fileName;
		this.lineNumber = lineNumber;
	}

	/** Returns the {@link #fileName}. */
	public String getFileName() {
		return fileName;
	}

	/** Returns the {@link #lineNumber}. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Location)) {
			return false;
		}
		Location other = (Location) obj;
		return lineNumber == other.lineNumber && Objects.equals(fileName, other.fileName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(fileName, lineNumber);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return fileName + ":" + lineNumber;
	}
}
