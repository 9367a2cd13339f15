package org.solmerio.engine.service.api.writer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.api.versioning.VersionedMediaTypeUtils;

/**
 * Base class for JAX-RS providers that write and read entities of type {@code T} as text in one format (e.g. "xml"
 * or "json"). The provider applies to media types whose subtype is the format or ends with "+" and the format (e.g.
 * "application/vnd.melnevo.v1+json"), and to entities of type {@code T}. The text is encoded in UTF-8.
 */
public abstract class WriterBase<T> implements MessageBodyWriter<T>, MessageBodyReader<T> {

	/** The format, i.e. the media subtype handled by this provider. */
	private final String format;

	/** The entity type handled, i.e. the type argument of the subclass. */
	private final Class<?> entityType;

	/** Constructor. */
	protected WriterBase(String format) {
		this.format = format;
		this.entityType = determineEntityType(getClass());
	}

	/** Returns the class given as type argument to {@link WriterBase} by the given subclass. */
	private static Class<?> determineEntityType(Class<?> subclass) {
		Class<?> current = subclass;
		while (!(current.getGenericSuperclass() instanceof ParameterizedType parameterized
				&& parameterized.getRawType() == WriterBase.class)) {
			current = current.getSuperclass();
		}
		Type argument = ((ParameterizedType) current.getGenericSuperclass()).getActualTypeArguments()[0];
		if (argument instanceof ParameterizedType parameterizedArgument) {
			return (Class<?>) parameterizedArgument.getRawType();
		}
		return (Class<?>) argument;
	}

	/** Serializes the given entity to a string in the format of this provider. */
	protected abstract String serializeToString(T t);

	/** Deserializes an entity of the given type from a string in the format of this provider. */
	protected abstract T deserializeFromString(Class<T> type, String string) throws IOException, SolmeRioException;

	/** Returns whether the type and media type are handled by this provider. */
	private boolean isApplicable(Class<?> type, MediaType mediaType) {
		return mediaType != null && entityType.isAssignableFrom(type)
				&& VersionedMediaTypeUtils.isApplicableForSubtype(mediaType, format);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isApplicable(type, mediaType);
	}

	/** {@inheritDoc} */
	@Override
	public void writeTo(T t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		entityStream.write(serializeToString(t).getBytes(StandardCharsets.UTF_8));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isApplicable(type, mediaType);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Content that cannot be deserialized is reported as bad request.
	 */
	@Override
	public T readFrom(Class<T> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		String content = new String(entityStream.readAllBytes(), StandardCharsets.UTF_8);
		try {
			return deserializeFromString(type, content);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Could not read the " + format + " content: " + e.getMessage(), e);
		}
	}
}
