package org.solmerio.engine.commons.util.canonical;

import com.fasterxml.jackson.annotation.JsonValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

import tools.jackson.core.util.Named;
import tools.jackson.databind.BeanDescription;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.SerializationConfig;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.introspect.AnnotatedMember;
import tools.jackson.databind.introspect.BeanPropertyDefinition;
import tools.jackson.databind.ser.BeanPropertyWriter;
import tools.jackson.databind.ser.ValueSerializerModifier;
import tools.jackson.databind.ser.std.StdDelegatingSerializer;
import tools.jackson.databind.type.TypeFactory;
import tools.jackson.databind.util.ClassUtil;
import tools.jackson.databind.util.Converter;

/**
 * Adds support for {@link CanonicalJson} annotations to order collection
 * properties when serializing JSON canonically.
 */
@SuppressWarnings("SameParameterValue")
/* package */ class OrderingBeanSerializerModifier extends ValueSerializerModifier {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * Runs once per bean type when its serializer is built, not per serialized value, so the
	 * annotation is checked and the comparator built only once per type.
	 */
	@Override
	public List<BeanPropertyWriter> changeProperties(SerializationConfig config,
			BeanDescription.Supplier beanDescRef, List<BeanPropertyWriter> beanProperties) {
		for (BeanPropertyWriter beanProperty : beanProperties) {
			CanonicalJson canonicalJson = beanProperty.getAnnotation(CanonicalJson.class);
			if (canonicalJson != null) {
				applyCanonicalJson(config, beanProperty, canonicalJson);
			}
		}
		// Returns the same list: writers are changed in place, never added, removed or reordered.
		return beanProperties;
	}

	/**
	 * Configuration errors only surface when the first serializer for the owning bean type is
	 * built, not at startup.
	 */
	private static <T> void applyCanonicalJson(SerializationConfig config, BeanPropertyWriter beanProperty,
			CanonicalJson canonicalJson) {
		// Only Collection properties are accepted; arrays and maps fail here even when annotated.
		if (!Collection.class.isAssignableFrom(beanProperty.getType().getRawClass())) {
			throw new IllegalArgumentException(
					String.format("Type %s is not supported for ordered serialization", beanProperty.getType().getRawClass()));
		}

		// The comparator is built before the serializer, so an invalid OrderBy fails before any
		// writer is changed.
		Comparator<T> comparator = buildComparator(config, beanProperty, canonicalJson.ordering());

		// The collection is first converted to a SortedCollection, which then serializes through
		// its JsonValue method as a sorted list.
		StdDelegatingSerializer serializer = new StdDelegatingSerializer(new SortedCollectionConverter<>(comparator, beanProperty.getType()));
		// Replaces whatever serializer the property would otherwise get, so other serializer
		// settings for this property no longer apply.
		beanProperty.assignSerializer(serializer);
	}

	private static <T> Comparator<T> buildComparator(SerializationConfig config, BeanPropertyWriter beanProperty,
			CanonicalJson.OrderBy orderBy) {
		// NoComparator is the marker for "no comparator given"; any other class counts as set.
		boolean hasComparator = orderBy.comparator() != CanonicalJson.OrderBy.NoComparator.class;
		boolean hasProperties = orderBy.properties().length > 0;

		// Exactly one of comparator or properties must be given; both or neither are rejected.
		if (hasComparator && hasProperties) {
			throw new IllegalArgumentException(String.format(
					"%s annotation on %s has properties (%s) and a comparator (%s) defined, but only one can be present",
					CanonicalJson.OrderBy.class.getSimpleName(), beanProperty.getMember(),
					Arrays.toString(orderBy.properties()), orderBy.comparator()));
		} else if (!hasComparator && !hasProperties) {
			throw new IllegalArgumentException(String.format(
					"%s annotation on %s has neither properties nor a comparator defined",
					CanonicalJson.OrderBy.class.getSimpleName(), beanProperty.getMember()));
		} else if (hasComparator) {
			return instantiateComparatorByClass(config, orderBy.comparator());
		} else {
			// Properties are resolved on the declared element type, not on the runtime classes of
			// the elements.
			return instantiateComparatorByProperties(config, beanProperty.getType().getContentType(), orderBy.properties());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> Comparator<T> instantiateComparatorByProperties(SerializationConfig config, JavaType contentType,
			String[] properties) {
		// Starting from EmptyComparator lets the first thenComparing simply return the first
		// property comparator, with no extra always-equal step in the chain.
		Comparator result = EmptyComparator.getInstance();

		BeanDescription beanDescription = JsonUtils.introspectForSerialization(config, contentType);
		// Collectors.toMap throws IllegalStateException if two introspected properties share a
		// name.
		Map<String, BeanPropertyDefinition> propertiesByName = beanDescription.findProperties().stream()
				.collect(Collectors.toMap(Named::getName, Function.identity()));

		// Build a comparator by starting with the empty comparator and calling
		// thenComparing() on it for all properties in the list
		for (String propertyName : properties) {
			BeanPropertyDefinition propertyDefinition = propertiesByName.get(propertyName);
			// Names must match serialized property names as seen by introspection, which may
			// differ from the Java field name.
			if (propertyDefinition == null) {
				throw new IllegalArgumentException(
						String.format("Property \"%s\" was not found on %s", propertyName, contentType.getRawClass()));
			} else if (!Comparable.class.isAssignableFrom(propertyDefinition.getRawPrimaryType())
					&& !propertyDefinition.getRawPrimaryType().isPrimitive()) {
				throw new IllegalArgumentException(
						String.format("Property \"%s\" is not of type Comparable (detected type: %s)", propertyName,
								propertyDefinition.getRawPrimaryType()));
			}

			// Since we don't know the concrete member type here, we provide a functional interface to delay resolution
			// of the member type to @see AnnotatedMember#getValue, and not call this method yet
			AnnotatedMember accessor = propertyDefinition.getAccessor();
			// Honors the mapper access settings, so non-public accessors are readable only when
			// the mapper allows overriding access modifiers.
			if (config.isEnabled(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
				accessor.fixAccess(config.isEnabled(MapperFeature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
			}
			// Each property is a tie-breaker for the previous ones, in the order listed. Null
			// values sort before non-null ones. Example: properties {"a", "b"} compare by a, and
			// by b only when a is equal.
			result = result.thenComparing(accessor::getValue, Comparator.nullsFirst(Comparator.naturalOrder()));
		}

		return result;
	}

	/**
	 * The comparator class needs a no-args constructor that is not private; one new instance is
	 * made per annotated property.
	 */
	private static <T> @NonNull Comparator<T> instantiateComparatorByClass(SerializationConfig config, Class<? extends Comparator> comparatorClass) {
		try {
			Constructor<? extends Comparator> constructor = comparatorClass.getDeclaredConstructor();
			// Private constructors are rejected even if the mapper could override access.
			if (Modifier.isPrivate(constructor.getModifiers())) {
				throw new IllegalArgumentException(
						String.format("Comparator %s only has a private no-args constructor and cannot be instantiated",
								comparatorClass));
			}
			// Package-private or protected constructors become callable only when the mapper
			// allows overriding access modifiers.
			if (config.isEnabled(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
				ClassUtil.checkAndFixAccess(constructor, config.isEnabled(MapperFeature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
			}

			@SuppressWarnings("unchecked")
			Comparator<T> result = constructor.newInstance();
			return result;
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException(String.format("Unable to instantiate %s", comparatorClass), e);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(String.format("Comparator %s has no invocable no-args constructor", comparatorClass), e);
		}
	}

	/**
	 * Wrapper class that serializes as a {@link List} with the given comparator applied.
	 *
	 * @param <T> the type of the elements in the collection.
	 */
	private static class SortedCollection<T> {
		private final Collection<T> source;
		private final Comparator<T> comparator;

		/**
		 * @param source     the source collection that should be serialized sorted using the comparator.
		 * @param comparator the comparator that describes the canonical order of collection elements.
		 */
		public SortedCollection(Collection<T> source, Comparator<T> comparator) {
			this.source = source;
			this.comparator = comparator;
		}

		/**
		 * JsonValue makes this wrapper serialize as the returned list instead of as a bean.
		 */
		@JsonValue
		public List<T> toJson() {
			// Sorts a copy, so the source collection is never reordered. Elements the comparator
			// treats as equal keep their source order, because sorted() is stable for ordered
			// streams.
			return source.stream().sorted(comparator).collect(Collectors.toList());
		}
	}

	/**
	 * Converter that converts a {@link Collection} to a {@link SortedCollection}.
	 *
	 * @param <T> the type of the elements in the collection.
	 */
	private static class SortedCollectionConverter<T> implements Converter<Collection<T>, SortedCollection<T>> {
		private final Comparator<T> comparator;
		private final JavaType inputType;

		/**
		 * @param comparator the comparator to use to sort collection entries.
		 * @param inputType  the type of the converted collection.
		 */
		private SortedCollectionConverter(Comparator<T> comparator, JavaType inputType) {
			this.inputType = inputType;
			this.comparator = comparator;
		}

		@Override
		public JavaType getInputType(TypeFactory typeFactory) {
			return inputType;
		}

		@Override
		public JavaType getOutputType(TypeFactory typeFactory) {
			// The output type keeps the element type, so element serializers are chosen from the
			// declared content type.
			return typeFactory.constructCollectionLikeType(SortedCollection.class, inputType.getContentType());
		}

		@Override
		public SortedCollection<T> convert(SerializationContext context, Collection<T> value) {
			return new SortedCollection<T>(value, comparator);
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public SortedCollection<T> convert(DeserializationContext context, Collection<T> value) {
			// Serialization only; this converter is attached only as a serializer.
			throw new UnsupportedOperationException("SortedCollectionConverter does not support deserialization");
		}
	}

	/**
	 * {@link Comparator} that does not change the element order at all.
	 *
	 * @param <T> the type of elements.
	 */
	private static class EmptyComparator<T> implements Comparator<T> {

		/** Singleton instance. */
		private static final EmptyComparator INSTANCE = new EmptyComparator();

		/** Returns the singleton. */
		public static <T> EmptyComparator<T> getInstance() {
			return INSTANCE;
		}

		/**
		 * Reversing a comparator that treats everything as equal gives the same result, so this
		 * instance is returned.
		 */
		@Override
		public Comparator<T> reversed() {
			return this;
		}

		/**
		 * Composing after an always-equal comparator is the same as using the other comparator
		 * alone, so it is returned directly.
		 */
		@Override
		public Comparator<T> thenComparing(Comparator<? super T> other) {
			// Cast is safe because this object compares all elements as equal
			@SuppressWarnings("unchecked") Comparator<T> result = (Comparator<T>) other;
			return result;
		}

		@Override
		public int compare(T o1, T o2) {
			// Every pair is equal, so a stable sort keeps the source order unchanged.
			return 0;
		}
	}
}
