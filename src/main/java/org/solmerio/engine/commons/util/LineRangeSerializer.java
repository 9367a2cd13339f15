/*
 * Writes CompactLines as one JSON string: the lines are grouped into ranges, each range is written
 * with its toString, and the ranges are joined with commas; LineRangeDeserializer reads such a
 * string back through LineRangeStringParser.
 */
package org.solmerio.engine.commons.util;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.LineRange;
import org.solmerio.lib.commons.string.LineRangeStringParser;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

/** Provides serialization for the compactification of a list of line ranges. */
public class LineRangeSerializer extends StdSerializer<CompactLines> {

	/** Constructor */
	public LineRangeSerializer() {
		// Passes null, so no handled type is recorded on the serializer itself.
		this(null);
	}

	/**Constructor */
	private LineRangeSerializer(Class<CompactLines> t) {
		super(t);
	}

	@Override
	public void serialize(CompactLines value, JsonGenerator jsonGen, SerializationContext provider) {
		List<LineRange> compactLineRanges = LineRangeStringParser.compactifyToRanges(value);
		String concatenatedCompactLineRanges = compactLineRanges.stream().map(Object::toString).collect(
				Collectors.joining(","));
		// The whole range list becomes a single JSON string value, not an array.
		jsonGen.writeString(concatenatedCompactLineRanges);
	}
}
