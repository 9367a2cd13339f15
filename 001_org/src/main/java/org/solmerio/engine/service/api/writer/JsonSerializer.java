package org.solmerio.engine.service.api.writer;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.NullableFieldValidator;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Custom serializer for JSON.
 * 
 * Uses the object mapper from {@link JsonUtils} and rejects deserialized
 * objects whose fields are unexpectedly {@code null}.
 */
@Provider
public class JsonSerializer extends JacksonJsonProvider {

	/** Constructor required by JAX-RS API */
	public JsonSerializer() {
		// Request bodies are read with the same mapper JsonUtils uses, so both directions share
		// one JSON configuration.
		super.setMapper(JsonUtils.getObjectMapper());
	}

	/** {@inheritDoc} */
	@Override
	public Object readFrom(Class<Object> clazz, Type type,
			Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException {
		Object readObject = super.readFrom(clazz, type, annotations, mediaType,
				httpHeaders, entityStream);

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
