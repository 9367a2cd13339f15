package org.solmerio.engine.commons.util;

import java.nio.file.Path;

import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.FromStringDeserializer;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.ToStringSerializer;

/**
 * Jackson module that writes {@link Path}s as their plain path string (instead
 * of Jackson's default file URI) and reads them back.
 */
public class JavaPathModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JavaPathModule() {
		super("melnevo-java-path");
		addSerializer(Path.class, new ToStringSerializer(Path.class));
		addDeserializer(Path.class, new PathDeserializer());
	}

	/** Reads a path from its string form. */
	private static class PathDeserializer extends FromStringDeserializer<Path> {

		/** Constructor. */
		private PathDeserializer() {
			super(Path.class);
		}

		/** {@inheritDoc} */
		@Override
		protected Path _deserialize(String value, DeserializationContext context) {
			return Path.of(value);
		}
	}
}
