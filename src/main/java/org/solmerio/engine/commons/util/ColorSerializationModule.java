package org.solmerio.engine.commons.util;

import java.awt.Color;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.deser.std.FromStringDeserializer;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * Jackson module that writes {@link Color}s as HTML color strings of the form
 * {@code #RRGGBB} and reads them back. The alpha channel is not kept.
 */
public class ColorSerializationModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ColorSerializationModule() {
		super("melnevo-color");
		addSerializer(Color.class, new ColorSerializer());
		addDeserializer(Color.class, new ColorDeserializer());
	}

	/** Writes a color as {@code #RRGGBB}. */
	private static class ColorSerializer extends StdSerializer<Color> {

		/** Constructor. */
		private ColorSerializer() {
			super(Color.class);
		}

		/** {@inheritDoc} */
		@Override
		public void serialize(Color color, JsonGenerator generator, SerializationContext context) {
			generator.writeString(String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue()));
		}
	}

	/** Reads a color from a string such as {@code #RRGGBB}. */
	private static class ColorDeserializer extends FromStringDeserializer<Color> {

		/** Constructor. */
		private ColorDeserializer() {
			super(Color.class);
		}

		/** {@inheritDoc} */
		@Override
		protected Color _deserialize(String value, DeserializationContext context) {
			// Color.decode accepts "#RRGGBB", "0xRRGGBB" and decimal values and throws a
			// NumberFormatException for others, which Jackson reports as invalid value.
			return Color.decode(value.trim());
		}
	}
}
