package org.solmerio.engine.service.api.writer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.NullableFieldValidator;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.api.versioning.VersionedMediaTypeUtils;

/**
 * Custom serializer for JSON.
 * 
 * Uses the object mapper from {@link JsonUtils} and rejects deserialized
 * objects whose fields are unexpectedly {@code null}.
 */
@Provider
public class JsonSerializer implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

	/**
	 * Types that are read and written as they are by the providers of JAX-RS,
	 * not as JSON values ({@link String}s are handled by
	 * {@link JsonStringSerializer}).
	 */
	private static final Set<Class<?>> UNTOUCHABLE_TYPES = Set.of(String.class, byte[].class, char[].class,
			InputStream.class, Reader.class, OutputStream.class, StreamingOutput.class);

	/** Returns whether the type and media type are handled by this provider. */
	private static boolean isApplicable(Class<?> type, MediaType mediaType) {
		if (mediaType == null || !VersionedMediaTypeUtils.isApplicableForSubtype(mediaType, "json")) {
			return false;
		}
		return UNTOUCHABLE_TYPES.stream().noneMatch(untouchable -> untouchable.isAssignableFrom(type));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isApplicable(type, mediaType);
	}

	/** {@inheritDoc} */
	@Override
	public Object readFrom(Class<Object> clazz, Type type,
			Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException {
		Object readObject;
		try {
			// The generic type is used, so that e.g. lists of objects are read with their element
			// type.
			readObject = JsonUtils.deserializeFromJson(
					new InputStreamReader(entityStream, StandardCharsets.UTF_8),
					JsonUtils.getJsonMapper().constructType(type));
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid JSON: " + e.getMessage(), e);
		}

		// A null body is let through only when the parameter is marked @Nullable. Otherwise a null
		// result goes on to the field check below.
		if (isNullable(annotations) && (readObject == null)) {
			return null;
		}

		try {
			NullableFieldValidator.ensureAllFieldsNonNull(readObject);
		} catch (SolmeRioException e) {
			// Wrapping the failure in BadRequestException makes a null field a 400 client error
			// rather than a server error.
			throw new BadRequestException(e);
		}

		return readObject;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isApplicable(type, mediaType);
	}

	/** {@inheritDoc} */
	@Override
	public void writeTo(Object object, Class<?> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
			throws IOException {
		entityStream.write(JsonUtils.serializeToJSON(object).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Determines whether {@code annotations} contains {@link Nullable}.
	 */
	private static boolean isNullable(Annotation[] annotations) {
		// The annotation type must be exactly javax.annotation.Nullable. Other annotations named
		// Nullable do not count.
		return Stream.of(annotations).anyMatch(
				annotation -> annotation.annotationType() == Nullable.class);
	}
}
