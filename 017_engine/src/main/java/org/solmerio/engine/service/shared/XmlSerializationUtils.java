package org.solmerio.engine.service.shared;

import com.ctc.wstx.api.InvalidCharHandler;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for XML serialization and deserialization.
 */
public class XmlSerializationUtils {

	/**
	 * A Jackson {@link XmlMapper} configured for use as a XML deserializer and serializer. 
	 */
	private static final XmlMapper XML_MAPPER = XmlMapper.builder()
			.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.build();

	static {
		// Registered in the static initializer so the module is in place before any serialization
		// call.
		XML_MAPPER.registerModule(new JakartaXmlBindAnnotationModule());
		// Configure to use ? character when invalid characters are encountered.
		if (XML_MAPPER.getFactory().getXMLOutputFactory().isPropertySupported("com.ctc.wstx.outputInvalidCharHandler")) {
			XML_MAPPER.getFactory().getXMLOutputFactory().setProperty("com.ctc.wstx.outputInvalidCharHandler", new InvalidCharHandler.ReplacingHandler('?'));
		}
		if (XML_MAPPER.getFactory().getXMLInputFactory().isPropertySupported("com.ctc.wstx.allowXml11EscapedCharsInXml10")) {
			// Guarded the same way. It lets XML 1.0 input contain character escapes that are valid
			// only in XML 1.1.
			XML_MAPPER.getFactory().getXMLInputFactory().setProperty("com.ctc.wstx.allowXml11EscapedCharsInXml10", true);
		}
	}

	/** Serializes a given object to XML. */
	public static String serializeToXML(Object object) {
		try {
			return XML_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// Wraps the checked exception so callers do not have to declare it.
			throw new JsonUtils.JsonSerializationRuntimeException(e);
		}
	}

	/**
	 * Deserializes XML content to a given object.<br>
	 * Note: when using Maps or Collections, the elements are usually deserialized as text and not the
	 * type that was passed as the generic in the object.
	 * Thus, using other types than String for the generic types may cause a
	 * {@link ClassCastException}.
	 */
	public static <T> T deserializeFromXML(String xml, Class<T> expectedClass) throws IOException {
		// Map and Collection targets are reported through CCSMAssert.fail, because a plain Class
		// carries no element type and elements would come back as strings.
		if (Map.class.isAssignableFrom(expectedClass) || Collection.class.isAssignableFrom(expectedClass)) {
			CCSMAssert.fail("Tried to deserialize with a Collection/Map class. "
					+ "This will fail if the elements of the class (generic types) are any other than String. "
					+ "Construct and pass a more detailed JavaType instead.");
		}
		return deserializeFromXML(xml, TypeFactory.defaultInstance().constructType(expectedClass));
	}

	/**
	 * Deserializes XML content to a given object.
	 * See {@link #deserializeFromXML(String, Class)} for an explanation of further limitations. 
	 */
	public static <T> T deserializeFromXML(String xml, JavaType expectedType) throws IOException {
		return XML_MAPPER.readValue(xml, expectedType);
	}

	/**
	 * Parses the given XML into a {@link JsonNode}. Useful for XML that does not map to any existing object.
	 */
	public static JsonNode parseXmlToJsonNode(String xml) throws IOException {
		// Reads from bytes, so the result is a generic tree and no target type is needed.
		return XML_MAPPER.readTree(StringUtils.stringToBytes(xml));
	}

}
