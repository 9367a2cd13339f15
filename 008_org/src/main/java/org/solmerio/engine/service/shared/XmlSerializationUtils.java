/*
 * Converts objects to and from XML through one shared Jackson XmlMapper, configured once in the
 * static initializer and reused by every method. Serialization wraps processing errors in an
 * unchecked exception, while deserialization accepts a class or a JavaType and lets IOException
 * propagate.
 */
package org.solmerio.engine.service.shared;

import com.ctc.wstx.api.InvalidCharHandler;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Helper class that provides serialization methods using Jackson
 */
public class XmlSerializationUtils {

	/**
	 * Every call shares this instance, so changing its settings affects all callers.
	 */
	private static final XmlMapper XML_MAPPER;

	static {
		// Enum values match regardless of letter case, and fields of any visibility are read and
		// written directly.
		XML_MAPPER = XmlMapper.builder()
				.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
				// Unknown properties are ignored on deserialization
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
				.build();
		// Lets JAXB annotations on model classes steer the XML mapping.
		XML_MAPPER.registerModule(new JaxbAnnotationModule());

		// Invalid characters in the output are replaced by '?'
		if (XML_MAPPER.getFactory().getXMLOutputFactory().isPropertySupported("com.ctc.wstx.outputInvalidCharHandler"))
			XML_MAPPER.getFactory().getXMLOutputFactory().setProperty("com.ctc.wstx.outputInvalidCharHandler",
					new InvalidCharHandler.ReplacingHandler('?'));
		// Each Woodstox property is set only when the factory reports it as supported, so another
		// StAX implementation is left as is.
		if (XML_MAPPER.getFactory().getXMLInputFactory()
				.isPropertySupported("com.ctc.wstx.allowXml11EscapedCharsInXml10"))
			XML_MAPPER.getFactory().getXMLInputFactory().setProperty("com.ctc.wstx.allowXml11EscapedCharsInXml10", true);
	}

	/** Serialize given object using the {@link XmlMapper} */
	public static String serializeToXML(Object object) {
		try {
			return XML_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// Because the exception is unchecked, serializeToXML declares no checked exception.
			throw new JsonUtils.JsonSerializationRuntimeException(e);
		}
	}

	/** Deserialize given XML into given class using the {@link XmlMapper} */
	public static <T> T deserializeFromXML(String object, Class<T> expectedClass) throws IOException {
		// A raw Map or Collection class carries no element types, so such targets belong in the
		// JavaType overload.
		if (Map.class.isAssignableFrom(expectedClass) || Collection.class.isAssignableFrom(expectedClass)) {
			CCSMAssert.fail(
					"Tried to deserialize with a Collection/Map class. This will fail if the elements "
							+ "of the class (generic types) are any other than String. Construct and pass a more detailed JavaType instead.");
		}
		return deserializeFromXML(object, TypeFactory.defaultInstance().constructType(expectedClass));
	}

	/** Deserialize given XML into given class using the {@link XmlMapper} */
	public static <T> T deserializeFromXML(String object, JavaType expectedType) throws IOException {
		// Malformed XML or a type mismatch reaches the caller as an IOException.
		return XML_MAPPER.readValue(object, expectedType);
	}

}
