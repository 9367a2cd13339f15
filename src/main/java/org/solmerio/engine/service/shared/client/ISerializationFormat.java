package org.solmerio.engine.service.shared.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.XmlSerializationUtils;

/** Utils for serializing request body data to the right format using the {@link HttpEntity}. */
public interface ISerializationFormat<T> {

	/** Object mapper that includes null values when serializing */
	ObjectMapper JSON_WITH_NULL_MAPPER = JsonMapper.builder().build();

	/**
	 * Empty means HttpRequest sets no Content-Type header for the request.
	 */
	Optional<EMimeType> getMimeType();

	/** Serialize the given object to a request body */
	String serialize(T data);

	/**
	 * Serializing the given object to a {@link HttpEntity}. By default uses {@link #serialize(Object)} to generate an
	 * {@link HttpEntity}.
	 */
	default HttpEntity toHttpEntity(T data) {
		// The default sends the serialized text as a UTF-8 body. Formats that override this method
		// never reach serialize.
		return new StringEntity(serialize(data), StandardCharsets.UTF_8);
	}

	/**
	 * Serializes the given object to JSON. If not serializable, throws a
	 * {@link org.solmerio.engine.commons.util.JsonUtils.JsonSerializationRuntimeException}.
	 */
	static <T> ISerializationFormat<T> toJson() {
		return new ISerializationFormat<T>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.JSON);
			}

			@Override
			public String serialize(T data) {
				return JsonUtils.serializeToJSON(data);
			}
		};
	}

	/**
	 * Serializes the given object to XML.
	 */
	static <T> ISerializationFormat<T> toXml() {
		return new ISerializationFormat<T>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.XML);
			}

			@Override
			public String serialize(T data) {
				return XmlSerializationUtils.serializeToXML(data);
			}
		};
	}

	/** Serialize as JSON including null values. */
	static <T> ISerializationFormat<T> toJsonWithNull() {
		return new ISerializationFormat<T>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.JSON);
			}

			@Override
			public String serialize(T data) {
				try {
					// This uses its own mapper rather than JsonUtils so that null fields stay in
					// the output. The checked exception is wrapped because serialize declares
					// none.
					return JSON_WITH_NULL_MAPPER.writeValueAsString(data);
				} catch (JsonProcessingException e) {
					throw new JsonUtils.JsonSerializationRuntimeException(e);
				}
			}
		};
	}

	/** Serialize as plain text. */
	static ISerializationFormat<String> asPlainText() {
		return new ISerializationFormat<String>() {

			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.PLAIN);
			}

			@Override
			public String serialize(String data) {
				return data;
			}
		};
	}

	/** Takes a list of {@link NameValuePair} and generates url encoded form data with UTF-8 charset. */
	static ISerializationFormat<List<NameValuePair>> toUrlEncodedFormData() {
		return new ISerializationFormat<List<NameValuePair>>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				return Optional.of(EMimeType.URL_ENCODED_FORM_DATA);
			}

			@Override
			public String serialize(List<NameValuePair> data) {
				// Each pair becomes name=value, with pairs joined by '&' and percent-encoded as
				// UTF-8. For example, [("a", "b c")] gives "a=b+c".
				return URLEncodedUtils.format(data, StandardCharsets.UTF_8);
			}
		};
	}

	/**
	 * Retrieve a multi part entity. Directly {@link #toHttpEntity(HttpEntity)} can be called. {@link #serialize}
	 * throws an {@link IllegalStateException}. Make sure an appropriate header for the content type is set
	 * (boundary-field).
	 */
	static ISerializationFormat<HttpEntity> toMultiPart() {
		return new ISerializationFormat<HttpEntity>() {
			@Override
			public Optional<EMimeType> getMimeType() {
				// Empty, so HttpRequest adds no Content-Type. The caller must supply one that
				// includes the multipart boundary.
				return Optional.empty();
			}

			/** Do not call or use this method. Call {@link #toHttpEntity} directly. */
			@Override
			public String serialize(HttpEntity data) {
				throw new IllegalStateException("This should never be called directly. Call via toHttpEntity().");
			}

			@Override
			public HttpEntity toHttpEntity(HttpEntity data) {
				// The entity is passed through unchanged, so serialize is never reached on this
				// path.
				return data;
			}
		};
	}
}
