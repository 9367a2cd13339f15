package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/** Class representing a single decoded tuple in the source map mapping */
public class Base64DecodedSegment implements Serializable {
/** Serial version UID */
private static final long serialVersionUID = 1L;

/** JSON property name for {@link #generatedColumnOffset}.*/
private static final String GENERATED_COLUMN_OFFSET_PROPERTY = "generatedColumnOffset";

/** JSON property name for {@link #originalFileIndex}.*/
private static final String ORIGINAL_FILE_INDEX_PROPERTY = "originalFileIndex";

/** JSON property name for {@link #originalLineNumber}.*/
private static final String ORIGINAL_LINE_NUMBER_PROPERTY = "originalLineNumber";

/** JSON property name for {@link #originalColumnOffset}.*/
private static final String ORIGINAL_COLUMN_OFFSET_PROPERTY = "originalColumnOffset";

/**
 * The column offset in the generated line, 0 based
 */
@JsonProperty(GENERATED_COLUMN_OFFSET_PROPERTY)
private int generatedColumnOffset;

/**
 * The index of the original source file in the source map, 0 based
 */
@JsonProperty(ORIGINAL_FILE_INDEX_PROPERTY)
private int originalFileIndex;

/**
 * The line number in the original source file, 0 based
 */

@JsonProperty(ORIGINAL_LINE_NUMBER_PROPERTY)
private int originalLineNumber;

/**
 * The column offset in the original source line, 0 based
 */
@JsonProperty(ORIGINAL_COLUMN_OFFSET_PROPERTY)
private int originalColumnOffset;

/**
 * Jackson builds instances through this constructor using the property names declared above.
 */
@JsonCreator
public Base64DecodedSegment(
		@JsonProperty(GENERATED_COLUMN_OFFSET_PROPERTY) int generatedColumn,
		@JsonProperty(ORIGINAL_FILE_INDEX_PROPERTY) int originalFileIndex,
		@JsonProperty(ORIGINAL_LINE_NUMBER_PROPERTY) int originalLineNumber,
		@JsonProperty(ORIGINAL_COLUMN_OFFSET_PROPERTY) int originalColumnOffset) {
	this.generatedColumnOffset = generatedColumn;
	this.originalFileIndex = originalFileIndex;
	this.originalLineNumber = originalLineNumber;
	this.originalColumnOffset = originalColumnOffset;
}

public int getGeneratedColumnOffset() {
	return generatedColumnOffset;
}

public int getOriginalFileIndex() {
	return originalFileIndex;
}

public int getOriginalLineNumber() {
	return originalLineNumber;
}

public int getOriginalColumnOffset() {
	return originalColumnOffset;
}

/**
 * Prints the four fields in the same order as a decoded source map segment.
 */
@Override
public String toString() {
	// @formatter:off
	return "[" + generatedColumnOffset + "," 
			+ originalFileIndex + "," 
			+ originalLineNumber + ","
			+ originalColumnOffset + "]";
	// @formatter:on
}

/**
 * Equality and hashCode use only file index and original line, so segments at different columns of
 * the same source line are equal; in a HashSet they collapse to one entry per source line.
 */
@Override
public boolean equals(Object other) {
	if (!(other instanceof Base64DecodedSegment)) {
		return false;
	}
	Base64DecodedSegment others = (Base64DecodedSegment) other;
	if (this.originalFileIndex == others.getOriginalFileIndex()
			&& this.originalLineNumber == others.getOriginalLineNumber()) {
		return true;
	}
	return false;
}

@Override
public int hashCode() {
	// Must stay consistent with equals, so only the two fields compared there are hashed.
	return Objects.hash(originalFileIndex, originalLineNumber);
}
}
