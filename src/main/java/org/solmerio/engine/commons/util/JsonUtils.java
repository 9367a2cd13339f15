package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.canonical.CanonicalJsonModule;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamReadConstraints;
import tools.jackson.core.StreamReadFeature;
import tools.jackson.core.TreeNode;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.json.JsonReadFeature;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.BeanDescription;
import tools.jackson.databind.DeserializationConfig;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectWriter;
import tools.jackson.databind.SerializationConfig;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.cfg.MapperBuilder;
import tools.jackson.databind.cfg.MapperConfig;
import tools.jackson.databind.introspect.Annotated;
import tools.jackson.databind.introspect.ClassIntrospector;
import tools.jackson.databind.introspect.JacksonAnnotationIntrospector;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.datatype.guava.GuavaModule;

/** Utility methods for JSON serialization */
public final class JsonUtils {

	/** Default object mapper, built from {@link #defaultObjectMapperBuilder()}. */
	private static final JsonMapper OBJECT_MAPPER = defaultObjectMapperBuilder().build();

	/**
	 * The {@link JsonMapper} that produces canonical JSON, i.e. properties are
	 * sorted alphabetically and map entries are sorted by their keys.
	 */
	private static final JsonMapper CANONICAL_OBJECT_MAPPER =
			defaultObjectMapperBuilder()
					// We need this feature to ensure that all properties are sorted.
					.enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
					// We need to disable this feature to ensure that the creator properties
					// are sorted in alphabetical order as well rather than being put first.
					.disable(MapperFeature.SORT_CREATOR_PROPERTIES_FIRST)
					// We need this feature to ensure that map entries are sorted by their keys.
					.enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
					.addModule(new CanonicalJsonModule())
					.build();

	/**
	 * Contains the default settings for a JSON {@link MapperBuilder}.
	 *
	 * @see #OBJECT_MAPPER
	 */
	public static JsonMapper.Builder defaultObjectMapperBuilder() {
		// Raising the string length limit to Integer.MAX_VALUE means a single JSON string value is
		// only bounded by what a Java String can hold, so large embedded payloads are not rejected
		// by the parser's default cap.
		StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder()
																		   .maxStringLength(
																				   Integer.MAX_VALUE).build();

		// the following sets additional features on the deserialisation
		// of the JSON
		JsonFactory build =
				JsonFactory.builder()
						   .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
						   .enable(JsonReadFeature.ALLOW_UNQUOTED_PROPERTY_NAMES)
						   .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
						   .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
						   .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
						   .streamReadConstraints(streamReadConstraints)
						   .build();

		// The relaxed read features live on the factory, so a builder passed straight to
		// configureDefaultSettings without this factory does not accept trailing commas, unquoted
		// names, single quotes or comments.
		JsonMapper.Builder b = JsonMapper.builder(build);
		return configureDefaultSettings(b);
	}

	/**
	 * Configures the passed builder with the defaults of {@link JsonUtils}.
	 *
	 * @see #defaultObjectMapperBuilder()
	 */
	public static <M extends ObjectMapper, B extends MapperBuilder<M, B>> B configureDefaultSettings(B builder) {
		// Visibility is set to NONE for every accessor, so only members annotated for Jackson
		// become properties; with FAIL_ON_EMPTY_BEANS enabled, serializing an object with no
		// annotated members throws instead of writing an empty object.
		builder
				.enable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS,
						DateTimeFeature.WRITE_DURATIONS_AS_TIMESTAMPS,
						DateTimeFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS)
				.disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES,
						DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
				.disable(EnumFeature.READ_ENUMS_USING_TO_STRING,
						EnumFeature.WRITE_ENUMS_USING_TO_STRING)
				.enable(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS)
				.disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
				.enable(MapperFeature.USE_GETTERS_AS_SETTERS)
				.enable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
				.addModule(new UniformPathModule())
				.addModule(new ColorSerializationModule())
				.addModule(new CompactLinesSerializationModule())
				.addModule(new UnmodifiableCollectionsModule())
				.addModule(new CollectionMapSerializationModule())
				.addModule(new GuavaModule())
				.addModule(new JavaPathModule())
				.addMixIn(Rectangle2D.class, Rectangle2DJsonIgnore.class)
				// Only explicitly annotated members are detected as properties.
				.changeDefaultVisibility(
						visibility -> visibility.withVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE))
				.changeDefaultPropertyInclusion(
						incl -> incl.withContentInclusion(JsonInclude.Include.NON_NULL)
								.withValueInclusion(JsonInclude.Include.NON_NULL))
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.disable(DateTimeFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
						DateTimeFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS)
				.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
				.enable(MapperFeature.DEFAULT_VIEW_INCLUSION);
		// The same builder instance is returned after mutation, so callers can keep chaining on
		// it; this method never builds a mapper itself.
		return builder;
	}

	/**
	 * Mix-in for the {@link Rectangle2D} data type, which is added to the
	 * class via {@link #configureDefaultSettings(MapperBuilder)}.
	 */
	public interface Rectangle2DJsonIgnore {

		/**
		 * This property is non-null by default, but does not provide useful
		 * output, thus we use the {@link JsonIgnore} annotation, so it does not
		 * appear in the output JSON.
		 */
		@JsonIgnore
		String getBounds2D();

	}

	/**
	 * This exception is thrown if serializing an object to JSON within
	 * {@link JsonUtils#serializeToJSON(Object)} fails
	 */
	public static class JsonSerializationRuntimeException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		/** Creates a new exception */
		public JsonSerializationRuntimeException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * This {@link JacksonAnnotationIntrospector} ignores the serializers added
	 * by a given set of annotations.
	 */
	private static class IgnoreSpecificSerializerIntrospector extends JacksonAnnotationIntrospector {

		private static final long serialVersionUID = 1L;

		/**
		 * Contains the annotation, whose serializer should be ignored by
		 * {@link IgnoreSpecificSerializerIntrospector}.
		 */
		private final Class<? extends Annotation>[] ignoreAnnotations;

		/**
		 * Create a new introspector that ignores the serializers of a given set
		 * of annotations
		 */
		@SafeVarargs
		private IgnoreSpecificSerializerIntrospector(Class<? extends Annotation>... ignoreAnnotations) {
			super();
			// The varargs array is kept by reference and is not copied.
			this.ignoreAnnotations = ignoreAnnotations;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object findSerializer(MapperConfig<?> config, Annotated a) {
			// Returning null here makes Jackson fall back to its default serializer for the member
			// instead of the one the annotation names; members without any of the listed
			// annotations keep the normal lookup.
			if (a.hasOneOf(ignoreAnnotations))
				return null;
			return super.findSerializer(config, a);
		}

	}

	/** Default constructor */
	private JsonUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Serializes the given object using {@link #OBJECT_MAPPER} to a JSON string.
	 */
	public static String serializeToJSON(Object object) {
		try {
			// Every writer goes through getDefaultWriter, so DefaultView is always active; with
			// DEFAULT_VIEW_INCLUSION enabled, members without a view annotation are still written.
			return getDefaultWriter(OBJECT_MAPPER).writeValueAsString(object);
		} catch (JacksonException e) {
			// This overload reports failure as an unchecked exception, unlike the pretty-printed
			// variants below that throw the checked JsonSerializationException.
			throw new JsonSerializationRuntimeException(e);
		}
	}

	/**
	 * Serializes the given object using {@link #OBJECT_MAPPER} with the
	 * {@link DefaultPrettyPrinter}
	 */
	public static String serializeToJSONPrettyPrint(Object object) {
		try {
			return getDefaultWriter(OBJECT_MAPPER).withDefaultPrettyPrinter().writeValueAsString(
					object);
		} catch (JacksonException e) {
			throw new JsonSerializationRuntimeException(e);
		}
	}

	/** Getter for the {@link #OBJECT_MAPPER}. */
	public static JsonMapper getJsonMapper() {
		return OBJECT_MAPPER;
	}

	/**
	 * Jackson 2 mapper for callers that work with Jackson 2 trees or hand a mapper to Jackson 2
	 * based libraries. It accepts the same relaxed JSON as {@link #OBJECT_MAPPER} and ignores
	 * unknown properties.
	 */
	private static final com.fasterxml.jackson.databind.ObjectMapper JACKSON2_OBJECT_MAPPER =
			com.fasterxml.jackson.databind.json.JsonMapper.builder()
					.enable(com.fasterxml.jackson.core.json.JsonReadFeature.ALLOW_TRAILING_COMMA,
							com.fasterxml.jackson.core.json.JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES,
							com.fasterxml.jackson.core.json.JsonReadFeature.ALLOW_SINGLE_QUOTES,
							com.fasterxml.jackson.core.json.JsonReadFeature.ALLOW_JAVA_COMMENTS)
					.disable(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
					.build();

	/** Getter for the Jackson 2 {@link com.fasterxml.jackson.databind.ObjectMapper}. */
	public static com.fasterxml.jackson.databind.ObjectMapper getObjectMapper() {
		return JACKSON2_OBJECT_MAPPER;
	}

	/** Get JavaType of objects of a class */
	private static <T> JavaType getJavaType(Class<T> resultClass) {
		return OBJECT_MAPPER.constructType(resultClass);
	}

	/** Get JavaType of a list of objects */
	public static <T> JavaType getJavaListType(Class<T> resultClass) {
		return OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, resultClass);
	}

	/** Get JavaType of a nested list of objects */
	public static <T> JavaType getNestedJavaListType(Class<T> resultClass) {
		return OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class,
				OBJECT_MAPPER.getTypeFactory()
						.constructCollectionType(List.class, resultClass));
	}

	/**
	 * Returns a {@link BeanDescription} for serialization of the type of the
	 * {@link JavaType}.
	 */
	public static BeanDescription introspectForSerialization(SerializationConfig config, JavaType type) {
		ClassIntrospector classIntrospector = config.classIntrospectorInstance();
		return classIntrospector.introspectForSerialization(type,
				classIntrospector.introspectClassAnnotations(type));
	}

	/**
	 * Returns a {@link BeanDescription} for the creation of the type.
	 */
	public static BeanDescription introspectForCreation(Class<?> type) {
		DeserializationConfig config = OBJECT_MAPPER.deserializationConfig();
		ClassIntrospector classIntrospector = config.classIntrospectorInstance();
		JavaType javaType = getJavaType(type);
		return classIntrospector.introspectForCreation(javaType,
				classIntrospector.introspectClassAnnotations(javaType));
	}

	/**
	 * Deserialize from json.
	 *
	 * @param json
	 * 		a valid json string that should be serialized into a proper java
	 * 		object.
	 * @param expectedClass
	 * 		the class of the json's root object
	 * @param <T>
	 * 		inferred return type. We can infer the return type for generics as
	 * 		well.
	 * @return The specified object is deserialized if possible.
	 * @throws JsonSerializationException
	 * 		if the passed json string was invalid or some other error occurred.
	 */
	public static <T> T deserializeFromJson(@Language("JSON") String json, Class<T> expectedClass)
			throws JsonSerializationException {
		return deserializeFromJson(new StringReader(json), expectedClass);
	}

	/**
	 * Deserialize JSON file.
	 *
	 * @param jsonReader
	 * 		the reader from which the JSON content is read.
	 * @param expectedClass
	 * 		the class of the json's root object
	 * @param <T>
	 * 		inferred return type. We can infer the return type for generics as
	 * 		well.
	 * @return The specified object is deserialized if possible.
	 * @throws JsonSerializationException
	 * 		if the passed json string was invalid or some other error occurred.
	 */
	public static <T> T deserializeFromJson(Reader jsonReader, Class<T> expectedClass)
			throws JsonSerializationException {
		return deserializeFromJson(jsonReader, getJavaType(expectedClass));
	}

	/**
	 * Deserialize from json.
	 *
	 * @param jsonNode
	 * 		the node that should be serialized into a proper java object.
	 * @param expectedClass
	 * 		the class of the json's root object
	 * @param <T>
	 * 		inferred return type. We can infer the return type for generics as
	 * 		well.
	 * @return The specified object is deserialized if possible.
	 * @throws JsonSerializationException
	 * 		if the passed json string was invalid or some other error occurred.
	 */
	public static <T> T deserializeFromJson(TreeNode jsonNode, Class<T> expectedClass)
			throws JsonSerializationException {
		return deserializeFromJson(jsonNode, getJavaType(expectedClass));
	}

	/**
	 * Deserialize from json.
	 *
	 * @param json
	 * 		a valid json string that should be serialized into a proper java
	 * 		object.
	 * @param expectedType
	 * 		the generic type of the json's root object. Constructing this type
	 * 		can be achieved as follows:
	 *
	 * 		<pre>
	 * 	{@code
	 * 	private static final TypeReference<List<Pair<String, Integer>>> TYPE =
	 * 		new TypeReference<List<Pair<String, Integer>>>() {};
	 * 	....
	 * 	List<Pair<String, Integer>> myList =
	 * 		deserializeFromJson(json, TYPE);
	 * 	...
	 * 	}
	 * 	</pre>
	 *
	 * @param <T>
	 * 		inferred return type. We can infer the return type for generics as
	 * 		well.
	 * @return The specified object is deserialized if possible.
	 * @throws JsonSerializationException
	 * 		if the passed json string was invalid or some other error occurred.
	 */
	public static <T> T deserializeFromJson(@Language("JSON") String json, TypeReference<T> expectedType)
			throws JsonSerializationException {
		return deserializeFromJson(new StringReader(json), expectedType);
	}

	/**
	 * Deserialize from json.
	 *
	 * @param jsonReader
	 * 		the reader from which the JSON content is read.
	 * @param expectedType
	 * 		the generic type of the json's root object. Constructing this type
	 * 		can be achieved as follows:
	 *
	 * 		<pre>
	 * 	{@code
	 * 	private static final TypeReference<List<Pair<String, Integer>>> TYPE =
	 * 		new TypeReference<List<Pair<String, Integer>>>() {};
	 * 	....
	 * 	List<Pair<String, Integer>> myList =
	 * 		deserializeFromJson(json, TYPE);
	 * 	...
	 * 	}
	 * 	</pre>
	 *
	 * @param <T>
	 * 		inferred return type. We can infer the return type for generics as
	 * 		well.
	 * @return The specified object is deserialized if possible.
	 * @throws JsonSerializationException
	 * 		if the passed json string was invalid or some other error occurred.
	 */
	public static <T> T deserializeFromJson(Reader jsonReader, TypeReference<T> expectedType)
			throws JsonSerializationException {
		return deserializeFromJson(jsonReader, constructType(expectedType));
	}

	/**
	 * Deserialize from JSON.
	 *
	 * @param jsonNode
	 * 		the node that should be serialized into a proper java object.
	 * @param expectedType
	 * 		the generic type of the json's root object. Constructing this type
	 * 		can be achieved as follows:
	 *
	 * 		<pre>
	 * 	{@code
	 * 	private static final TypeReference<List<Pair<String, Integer>>> TYPE =
	 * 		new TypeReference<List<Pair<String, Integer>>>() {};
	 * 	....
	 * 	List<Pair<String, Integer>> myList =
	 * 		deserializeFromJson(json, TYPE);
	 * 	...
	 * 	}
	 * 	</pre>
	 *
	 * @param <T>
	 * 		inferred return type. We can infer the return type for generics as
	 * 		well.
	 * @return The specified object is deserialized if possible.
	 * @throws JsonSerializationException
	 * 		if the passed json string was invalid or some other error occurred.
	 */
	public static <T> T deserializeFromJson(TreeNode jsonNode, TypeReference<T> expectedType)
			throws JsonSerializationException {
		return deserializeFromJson(jsonNode, constructType(expectedType));
	}

	/** Creates the JavaType corresponding to the TypeReference. */
	private static <T> JavaType constructType(TypeReference<T> expectedType) {
		// The check runs before the type is built, so a TypeReference whose generic arguments are
		// not fully resolved is rejected before any parsing happens.
		TypeReferenceChecker.checkFullyResolved(expectedType);
		return OBJECT_MAPPER.getTypeFactory().constructType(expectedType);
	}

	/**
	 * Deserialize from json.
	 *
	 * @param json
	 * 		a valid json string that should be serialized into a proper java
	 * 		object.
	 * @param expectedType
	 * 		the type of the json's root object. Constructing this type can be
	 * 		achieved e.g. via
	 *
	 * 		<pre>
	 * 	{@code
	 * 	JsonUtils.getJavaListType(File.class)
	 * 	}
	 * 	</pre>
	 *
	 * @param <T>
	 * 		inferred return type. We can infer the return type for generics as
	 * 		well.
	 * @return The specified object is deserialized if possible.
	 * @throws JsonSerializationException
	 * 		if the passed json string was invalid or some other error occurred.
	 */
	public static <T> T deserializeFromJson(@Language("JSON") String json, JavaType expectedType)
			throws JsonSerializationException {
		return deserializeFromJson(new StringReader(json), expectedType);
	}

	/**
	 * Deserialize JSON file.
	 *
	 * @param jsonReader
	 * 		the reader from which the JSON content is read.
	 * @param expectedType
	 * 		the type of the json's root object. Constructing this type can be
	 * 		achieved e.g. via
	 *
	 * 		<pre>
	 * 	{@code
	 * 	JsonUtils.getJavaListType(File.class)
	 * 	}
	 * 	</pre>
	 *
	 * @param <T>
	 * 		inferred return type. We can infer the return type for generics as
	 * 		well.
	 * @return The specified object is deserialized if possible.
	 * @throws JsonSerializationException
	 * 		if the passed json string was invalid or some other error occurred.
	 */
	public static <T> T deserializeFromJson(Reader jsonReader, JavaType expectedType)
			throws JsonSerializationException {
		// The reader is not closed here.
		return safeConvert((objectMapper) -> objectMapper.readValue(jsonReader, expectedType));
	}

	/**
	 * Deserialize JSON from node.
	 *
	 * @param jsonNode
	 * 		node that is used to deserialize the JSON content
	 * @param expectedType
	 * 		the type of the json's root object. Constructing this type can be
	 * 		achieved e.g. via
	 *
	 * 		<pre>
	 * 	{@code
	 * 	JsonUtils.getJavaListType(File.class)
	 * 	}
	 * 	</pre>
	 *
	 * @param <T>
	 * 		inferred return type. We can infer the return type for generics as
	 * 		well.
	 * @return The specified object is deserialized if possible.
	 * @throws JsonSerializationException
	 * 		if the passed json string was invalid or some other error occurred.
	 */
	public static <T> T deserializeFromJson(TreeNode jsonNode, JavaType expectedType)
			throws JsonSerializationException {
		return safeConvert((objectMapper) -> objectMapper.treeToValue(jsonNode, expectedType));
	}

	/**
	 * Returns the json from the string represented as {@link JsonNode}.
	 *
	 * @throws JsonSerializationException
	 * 		if the json could not be parsed.
	 */
	public static JsonNode deserializeFromJson(@Language("JSON") String json) throws JsonSerializationException {
		return safeConvert((objectMapper) -> objectMapper.readTree(json));
	}

	/**
	 * Same as {@link #deserializeFromJson(String, Class)} but additionally
	 * ensures that all fields of the parsed object are non-null.
	 */
	@NullMarked
	public static <T> T deserializeFromJsonWithNullCheck(@Language("JSON") String json, Class<T> expectedClass)
			throws JsonSerializationException {
		T parsedObject = deserializeFromJson(json, expectedClass);
		return NullableFieldValidator.ensureAllFieldsNonNull(parsedObject, json);
	}

	/**
	 * Retrieves a JsonNode with a given key that is either capitalized or
	 * lowercase. If two keys exist, the lowercase variant takes precedence.
	 */
	public static Optional<JsonNode> getWithCapitalizedOrLowercaseKey(JsonNode jsonNode, String key) {
		// The key is lowercased first, so a mixed-case argument such as "UserName" is looked up as
		// "username" and then as "Username", never in its original spelling.
		key = key.toLowerCase();
		// has() is used instead of a null check on get(), so a key that is present with an
		// explicit JSON null still takes precedence over the capitalized key.
		if (jsonNode.has(key)) return Optional.of(jsonNode.get(key));
		return Optional.ofNullable(jsonNode.get(StringUtils.capitalize(key)));
	}

	/**
	 * Checks if certain string is valid json.
	 */
	public static boolean isValidJson(@Language("JSON") String json) {
		try {
			// The default mapper's relaxed read features apply here, so input with comments,
			// single quotes or trailing commas counts as valid, and FAIL_ON_TRAILING_TOKENS is
			// disabled, so content after the first value is not checked.
			OBJECT_MAPPER.readTree((json));
			return true;
		} catch (JacksonException e) {
			return false;
		}
	}

	/**
	 * Pretty prints a json string. An exception thrown when json is invalid.
	 */
	public static String prettyPrintJSON(@Language("JSON") String json) throws JsonSerializationException {
		return safeConvert(objectMapper -> {
			JsonNode jsonInstance = objectMapper.readTree(json);
			return getDefaultWriter(objectMapper).withDefaultPrettyPrinter()
					.writeValueAsString(jsonInstance);
		});
	}

	/**
	 * Serializes the given object using {@link #OBJECT_MAPPER} with the
	 * {@link DefaultPrettyPrinter}
	 */
	public static String serializeToJSONPrettyPrinted(Object object) throws JsonSerializationException {
		return safeConvert(
				objectMapper -> getDefaultWriter(objectMapper).withDefaultPrettyPrinter()
						.writeValueAsString(object));
	}

	/**
	 * Serialization to canonical JSON using {@link #CANONICAL_OBJECT_MAPPER},
	 * i.e. properties and map entries are serialized in a sorted fashion.
	 */
	public static String serializeToJSONCanonical(Object object) throws JsonSerializationException {
		// The canonical mapper still starts from the default builder, so it has the same relaxed
		// parsing and annotation-only visibility; it only adds sorting and the canonical module.
		return safeConvert(objectMapper -> getDefaultWriter(objectMapper).withDefaultPrettyPrinter()
				.writeValueAsString(object), CANONICAL_OBJECT_MAPPER);
	}

	/**
	 * Applies the conversion to {@link #OBJECT_MAPPER} and wraps any thrown
	 * exceptions.
	 */
	private static <T> T safeConvert(
			FunctionWithException<ObjectMapper, T, IOException> convertAction) throws JsonSerializationException {
		return safeConvert(convertAction, OBJECT_MAPPER);
	}

	/**
	 * Applies the conversion to the given mapper and wraps any thrown
	 * exceptions into a {@link JsonSerializationException}.
	 */
	private static <T> T safeConvert(
			FunctionWithException<ObjectMapper, T, IOException> convertAction, ObjectMapper objectMapper)
			throws JsonSerializationException {
		try {
			return convertAction.apply(objectMapper);
		} catch (JacksonException e) {
			throw new JsonSerializationException("Input was invalid JSON.", e);
		} catch (Throwable t) {
			throw new JsonSerializationException("Trouble during JSON processing: " + t.getMessage(), t);
		}
	}

	/**
	 * Checks if the field should be excluded from JSON serialisation. This is the
	 * case if the field is static or transient or annotated with {@link JsonIgnore}.
	 */
	public static boolean isNotSerialized(Field field) {
		// Static and transient fields are treated as excluded regardless of annotations, even
		// though Jackson visibility alone here is driven only by annotations.
		int fieldModifiers = field.getModifiers();
		if (Modifier.isStatic(fieldModifiers) || Modifier.isTransient(fieldModifiers))
			return true;
		if (field.isAnnotationPresent(JsonIgnore.class))
			return true;

		// Names containing '$' indicate compiler-generated fields.
		return field.getName().contains("$");
	}

	/**
	 * Create generic {@link ObjectWriter}, that uses the
	 * {@link SerializationViews.DefaultView} as view.
	 */
	private static ObjectWriter getDefaultWriter(ObjectMapper objectMapper) {
		return objectMapper.writerWithView(SerializationViews.DefaultView.class);
	}

	/**
	 * Serializes a given object via Jackson's {@link ObjectMapper}, ignoring
	 * the serializers added by certain annotations.
	 *
	 * @param obj
	 *            The object to be serialized.
	 * @param ignoreAnnotations
	 *            the annotations whose specialized serialization should be ignored
	 */
	@SafeVarargs
	@TestOnly
	public static String serializeIgnoringCustomSerializationByAnnotations(Object obj,
			Class<? extends Annotation>... ignoreAnnotations) {
		// A fresh mapper is built on every call, so replacing the annotation introspector never
		// affects the shared OBJECT_MAPPER; this mapper writes without the DefaultView writer.
		ObjectMapper objectMapper = defaultObjectMapperBuilder()
				.annotationIntrospector(new IgnoreSpecificSerializerIntrospector(ignoreAnnotations))
				.build();
		return objectMapper.writeValueAsString(obj);
	}
}
