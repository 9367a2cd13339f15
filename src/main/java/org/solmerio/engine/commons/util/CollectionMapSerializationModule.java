package org.solmerio.engine.commons.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.solmerio.lib.commons.collections.CollectionMap;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.BeanProperty;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.StdSerializer;
import tools.jackson.databind.type.TypeFactory;

/**
 * Jackson module that writes {@link CollectionMap}s as JSON objects mapping
 * each key to an array of its values, and reads {@link SetMap}s and
 * {@link ListMap}s back from this form.
 */
public class CollectionMapSerializationModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CollectionMapSerializationModule() {
		super("melnevo-collection-map");
		addSerializer(CollectionMap.class, (StdSerializer) new CollectionMapSerializer());
		addDeserializer(SetMap.class, new CollectionMapDeserializer<>(null, SetMap::new));
		addDeserializer(ListMap.class, new CollectionMapDeserializer<>(null, ListMap::new));
	}

	/** Writes a collection map as object of key to array of values. */
	private static class CollectionMapSerializer extends StdSerializer<CollectionMap<?, ?, ?>> {

		/** Constructor. */
		private CollectionMapSerializer() {
			super(CollectionMap.class);
		}

		/** {@inheritDoc} */
		@Override
		public void serialize(CollectionMap<?, ?, ?> value, JsonGenerator generator, SerializationContext context) {
			// Written through a plain map, so the key and value serializers of the mapper apply.
			Map<Object, Collection<?>> map = new LinkedHashMap<>();
			for (Map.Entry<?, ? extends Collection<?>> entry : value.entrySet()) {
				map.put(entry.getKey(), entry.getValue());
			}
			context.writeValue(generator, map);
		}
	}

	/**
	 * Reads a collection map from an object of key to array of values. Key and
	 * value types are taken from the declared type of the property.
	 */
	private static class CollectionMapDeserializer<M extends CollectionMap<Object, Object, ?>>
			extends ValueDeserializer<M> {

		/** The declared type of the collection map, {@code null} if unknown. */
		private final JavaType mapType;

		/** Creates an empty collection map of the handled kind. */
		private final Supplier<M> factory;

		/** Constructor. */
		private CollectionMapDeserializer(JavaType mapType, Supplier<M> factory) {
			this.mapType = mapType;
			this.factory = factory;
		}

		/** {@inheritDoc} */
		@Override
		public ValueDeserializer<?> createContextual(DeserializationContext context, BeanProperty property) {
			JavaType type = context.getContextualType();
			if (property != null) {
				type = property.getType();
			}
			return new CollectionMapDeserializer<>(type, factory);
		}

		/** {@inheritDoc} */
		@Override
		public M deserialize(JsonParser parser, DeserializationContext context) {
			TypeFactory typeFactory = context.getTypeFactory();
			JavaType keyType = typeFactory.constructType(String.class);
			JavaType valueType = typeFactory.constructType(Object.class);
			if (mapType != null && mapType.containedTypeCount() == 2) {
				keyType = mapType.containedType(0);
				valueType = mapType.containedType(1);
			}
			Map<Object, List<Object>> entries = context.readValue(parser, typeFactory.constructMapType(
					LinkedHashMap.class, keyType, typeFactory.constructCollectionType(List.class, valueType)));
			M result = factory.get();
			// Keys with an empty array are not kept, as a collection map holds no empty
			// collections.
			entries.forEach((key, values) -> values.forEach(value -> result.add(key, value)));
			return result;
		}
	}
}
