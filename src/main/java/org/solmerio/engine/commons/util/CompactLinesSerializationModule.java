package org.solmerio.engine.commons.util;

import org.solmerio.lib.commons.collections.CompactLines;

import tools.jackson.databind.module.SimpleModule;

/**
 * Jackson module that writes {@link CompactLines} as a compact string of line
 * ranges and reads them back (see {@link LineRangeSerializer} and
 * {@link LineRangeDeserializer}).
 */
public class CompactLinesSerializationModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CompactLinesSerializationModule() {
		super("melnevo-compact-lines");
		addSerializer(CompactLines.class, new LineRangeSerializer());
		addDeserializer(CompactLines.class, new LineRangeDeserializer());
	}
}
