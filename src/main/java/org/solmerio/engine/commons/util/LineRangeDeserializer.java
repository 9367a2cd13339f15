package org.solmerio.engine.commons.util;

import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.LineRangeStringParser;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

/** Provides deserialization for the compactification of a list of line ranges. */
public class LineRangeDeserializer extends StdDeserializer<CompactLines> {

	/** Required by Jackson to deserialize {@link CompactLines} instances */
	public LineRangeDeserializer() {
		super(CompactLines.class);
	}

	@Override
	public CompactLines deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) {
		// The whole value is taken as one string in the serializer's comma-joined range format;
		// getValueAsString returns null for a token that is not a scalar value.
		return new LineRangeStringParser().parse(jsonParser.getValueAsString());
	}
}
