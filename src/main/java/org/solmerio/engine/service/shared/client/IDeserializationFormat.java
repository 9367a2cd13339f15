package org.solmerio.engine.service.shared.client;

import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.XmlSerializationUtils;

import tools.jackson.databind.type.MapType;

/**
 * Supported serialization formats for received data.
 */
public interface IDeserializationFormat<T> {

	/**
	 * Expected MIME-type of content in this format. If {@link Optional#empty()}, no check will be performed.
	 */
	Optional<EMimeType> getMimeType();

	/**
	 * Deserializes the data to a given type.
	 */
	T deserialize(Reader serializedData) throws IOException;

	/**
	 * Expects JSON as response.
	 */
	static <T> IDeserializationFormat<T> fromJson(Class<T> elementType) {
		// Anonymous format that checks for a JSON MIME type and maps library errors to
		// IOException.
		return new IDeserializationFormat<T>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.JSON);
			}

			@Override
			public T deserialize(Reader serializedData) throws IOException {
				try {
					return JsonUtils.deserializeFromJson(serializedData, elementType);
				} catch (SolmeRioException e) {
					// Callers only handle IOException, so SolmeRioException is wrapped with its
					// message kept.
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	/**
	 * Expects JSON as response.
	 */
	static <T> IDeserializationFormat<T> fromJson(MapType mapType) {
		// Same as the class-based variant, but the target is a Jackson map type, so T is not
		// checked against it.
		return new IDeserializationFormat<T>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.JSON);
			}

			@Override
			public T deserialize(Reader serializedData) throws IOException {
				try {
					return JsonUtils.deserializeFromJson(serializedData, mapType);
				} catch (SolmeRioException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}
	
	/**
	 * Expects JSON as response. Response has to be a list.
	 */
	static <T> IDeserializationFormat<List<T>> fromJsonList(Class<T> elementType) {
		return new IDeserializationFormat<List<T>>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.JSON);
			}

			// The cast is unchecked because the list element type is only known at runtime through
			// getJavaListType.
			@SuppressWarnings("unchecked")
			@Override
			public List<T> deserialize(Reader serializedData) throws IOException {
				try {
					return (List<T>) JsonUtils.deserializeFromJson(serializedData,
							JsonUtils.getJavaListType(elementType));
				} catch (SolmeRioException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	/**
	 * Expects XML as response.
	 */
	static <T> IDeserializationFormat<T> fromXml(Class<T> elementType) {
		return new IDeserializationFormat<T>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.XML);
			}

			@Override
			public T deserialize(Reader serializedData) throws IOException {
				return XmlSerializationUtils.deserializeFromXML(CharStreams.toString(serializedData), elementType);
			}
		};
	}

	/**
	 * Expects XML as response. Response has to be a list.
	 */
	static <T> IDeserializationFormat<List<T>> fromXmlList(Class<T> elementType) {
		return new IDeserializationFormat<List<T>>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.XML);
			}

			@Override
			public List<T> deserialize(Reader serializedData) throws IOException {
				return XmlSerializationUtils.deserializeFromXML(CharStreams.toString(serializedData),
						TypeFactory.defaultInstance().constructCollectionType(List.class, elementType));
			}
		};
	}

	/**
	 * Expects plain text as response.
	 */
	static IDeserializationFormat<String> asPlainText() {
		// Reads the whole stream into memory as one string.
		return new IDeserializationFormat<String>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.PLAIN);
			}

			@Override
			public String deserialize(Reader serializedData) throws IOException {
				return CharStreams.toString(serializedData);
			}
		};
	}

	/**
	 * Does not check MIME type for plain text response.
	 */
	static IDeserializationFormat<String> asUnspecifiedPlainText() {
		// Empty MIME type means the response content type is not checked at all.
		return new IDeserializationFormat<String>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.empty();
			}

			@Override
			public String deserialize(Reader serializedData) throws IOException {
				return CharStreams.toString(serializedData);
			}
		};
	}
}
