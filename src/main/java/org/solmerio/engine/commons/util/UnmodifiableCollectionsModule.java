/*
 * Jackson module registering deserializers for the four unmodifiable collection types. Each
 * registered deserializer starts as a template with null type information. Jackson calls
 * createContextual with the property, or the contextual type, to obtain a copy holding the
 * resolved element or key/value types. That copy reads the JSON into an ArrayList or LinkedHashMap
 * of those types and wraps the result with CollectionUtils.asUnmodifiable. For collections, a
 * per-type transformer function chooses the final concrete shape.
 */
package org.solmerio.engine.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.BeanProperty;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.module.SimpleModule;

/**
 * {@link tools.jackson.databind.JacksonModule} which provides deserializers for
 * unmodifiable collections SolmeRio provides.
 */
public class UnmodifiableCollectionsModule extends SimpleModule {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** Default constructor. */
	public UnmodifiableCollectionsModule() {
		addDeserializer(UnmodifiableCollection.class, createUnmodifiableCollectionDeserializer());
		addDeserializer(UnmodifiableList.class, createUnmodifiableListDeserializer());
		addDeserializer(UnmodifiableSet.class, createUnmodifiableSetDeserializer());
		addDeserializer(UnmodifiableMap.class, UnmodifiableMapDeserializer.create());
	}

	/** Creates deserializer for {@link UnmodifiableCollection}s. */
	private static <T> @NonNull UnmodifiableCollectionDeserializer<T, UnmodifiableCollection<T>> createUnmodifiableCollectionDeserializer() {
		// The intermediate ArrayList is wrapped directly, so element order and duplicates from the
		// JSON array are kept.
		return UnmodifiableCollectionDeserializer.of(CollectionUtils::asUnmodifiable);
	}

	/** Creates deserializer for {@link UnmodifiableList}s. */
	private static <T> @NonNull UnmodifiableCollectionDeserializer<T, UnmodifiableList<T>> createUnmodifiableListDeserializer() {
		// Copying into an ArrayList gives asUnmodifiable a list argument, so its result is an
		// UnmodifiableList rather than a plain collection.
		return UnmodifiableCollectionDeserializer.of(
				(Collection<T> collection) -> CollectionUtils.asUnmodifiable(new ArrayList<>(collection)));
	}

	/** Creates deserializer for {@link UnmodifiableSet}s. */
	private static <T> @NonNull UnmodifiableCollectionDeserializer<T, UnmodifiableSet<T>> createUnmodifiableSetDeserializer() {
		// The LinkedHashSet drops duplicates but keeps the first occurrence order, e.g. JSON [1,
		// 2, 1] yields {1, 2}.
		return UnmodifiableCollectionDeserializer
				.of((Collection<T> collection) -> CollectionUtils.asUnmodifiable(new LinkedHashSet<>(collection)));
	}

	/** Deserializes {@link UnmodifiableCollection}s. */
	private static class UnmodifiableCollectionDeserializer<T, C extends UnmodifiableCollection<T>>
			extends ValueDeserializer<C> {

		/** Type of the elements of the collection to deserialize. */
		private final JavaType elementType;

		/** Function to transform the intermediate collection / list type. */
		private final Function<Collection<T>, C> unmodifiableTransformer;

		/** Private constructor. */
		private UnmodifiableCollectionDeserializer(JavaType elementType, Function<Collection<T>, C> unmodifiableTransformer) {
			this.elementType = elementType;
			this.unmodifiableTransformer =  unmodifiableTransformer;
		}

		/** Creates {@link UnmodifiableCollectionDeserializer} for the given collection. */
		public static <T, C extends UnmodifiableCollection<T>> UnmodifiableCollectionDeserializer<T, C> of(
				Function<Collection<T>, C> unmodifiableTransformer) {
			// The element type stays null until createContextual replaces this instance with a
			// typed copy.
			return new UnmodifiableCollectionDeserializer<>(null, unmodifiableTransformer);
		}

		@Override
		public C deserialize(JsonParser p, DeserializationContext ctxt) {
			// Requesting ArrayList of the resolved element type makes Jackson use the element's
			// own deserializer, e.g. Integer for UnmodifiableList<Integer>.
			Collection<T> intermediate = ctxt.readValue(p, ctxt.getTypeFactory().constructCollectionLikeType(
					ArrayList.class,
					elementType));

			return unmodifiableTransformer.apply(intermediate);
		}

		@Override
		public ValueDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
			JavaType propertyType = getPropertyType(ctxt, property);
			// containedType(0) is the first type argument, e.g. String for
			// UnmodifiableSet<String>. The transformer is shared with the template, so the
			// concrete result shape is kept.
			return new UnmodifiableCollectionDeserializer<>(
					propertyType.containedType(0), unmodifiableTransformer);
		}

		/** Returns the {@link JavaType} of the collection-like property. */
		private static JavaType getPropertyType(DeserializationContext ctxt, BeanProperty property) {
			// There is no bean property for a root value or a nested container, so the type comes
			// from the deserialization context instead.
			if (property == null) {
				return ctxt.getContextualType();
			}
			return property.getType();
		}

	}

	/** Deserializes {@link UnmodifiableMap}s. */
	private static class UnmodifiableMapDeserializer<K, V> extends ValueDeserializer<UnmodifiableMap<K, V>> {

		/** Actual key type. */
		private final JavaType keyType;

		/** Actual value type. */
		private final JavaType valueType;

		/** Private constructor. */
		private UnmodifiableMapDeserializer(JavaType keyType, JavaType valueType) {
			this.keyType = keyType;
			this.valueType = valueType;
		}

		/** Creates {@link UnmodifiableMapDeserializer}. */
		public static <K, V> UnmodifiableMapDeserializer<K, V> create() {
			// Both types stay null until createContextual supplies them.
			return new UnmodifiableMapDeserializer<>(null, null);
		}

		@Override
		public UnmodifiableMap<K, V> deserialize(JsonParser parser, DeserializationContext ctxt) {
			// LinkedHashMap keeps the JSON field order, and the key and value types pick the key
			// deserializer and value deserializer.
			LinkedHashMap<K, V> root = ctxt.readValue(parser, ctxt.getTypeFactory().constructMapType(LinkedHashMap.class,
					keyType, valueType));

			return CollectionUtils.asUnmodifiable(root);
		}

		@Override
		public ValueDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
			// Reuses the collection deserializer's private helper, which is reachable because both
			// are nested in this class.
			JavaType mapType = UnmodifiableCollectionDeserializer.getPropertyType(ctxt, property);
			// Type arguments zero and one are the key and value, e.g. String and Integer for
			// UnmodifiableMap<String, Integer>.
			return new UnmodifiableMapDeserializer<>(
					mapType.containedType(0), mapType.containedType(1));
		}
	}
}
