/*
 * Jackson module that writes and reads SetMap as a JSON object of key to collection. Serialization
 * copies the entries into a plain HashMap and lets the generator write it. Deserialization reads
 * an untyped HashMap and hands it to the SetMap constructor. No element types are resolved, so
 * keys arrive as strings and values as whatever Jackson's untyped binding yields, such as an
 * ArrayList for a JSON array.
 */
package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * This module provides serialization and deserialization support for instances
 * of {@link SetMap}.
 */
public class SetMapSerializationModule extends SimpleModule {

	/** Serial version id. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	SetMapSerializationModule() {
		addSerializer(SetMap.class, new SetMapSerializer());
		addDeserializer(SetMap.class, new SetMapDeserializer());
	}

	/**
	 * Serializer implementation
	 */
	private static class SetMapSerializer<K, V> extends JsonSerializer<SetMap<K, V>> {

		@Override
		public void serialize(SetMap<K, V> value, JsonGenerator generator, SerializerProvider serializers)
				throws IOException {

			// HashMap iteration order is unspecified, so the written key order need not match the
			// SetMap's own order.
			HashMap<K, Set<V>> map = new HashMap<>();

			for (Map.Entry<K, Set<V>> entry : value.entrySet()) {
				map.put(entry.getKey(), entry.getValue());
			}

			// writeObject hands the map to the generator's codec, which serializes keys as field
			// names and each Set as an array.
			generator.writeObject(map);
		}
	}

	/**
	 * Deserializer implementation.
	 */
	private static class SetMapDeserializer extends JsonDeserializer<SetMap> {

		@Override
		public SetMap deserialize(JsonParser parser, DeserializationContext ctx)
				throws IOException {

			// Raw HashMap.class gives untyped binding: nested objects become maps and numbers keep
			// their default Java types.
			HashMap root = parser.getCodec().readValue(parser, HashMap.class);

			return new SetMap(root);
		}
	}
}
