/*
 * Handles String entities for XML using XmlSerializationUtils, and passes "xml" to the WriterBase
 * constructor. It mirrors XmlSerializer but is typed to String.
 */
package org.solmerio.engine.service.api.writer;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.shared.XmlSerializationUtils;

/**
 * A serializer for {@link String} values using XML.
 */
@Provider
@Produces({ "application/*", "text/xml" })
@Consumes({ "application/*", "text/xml" })
public class XmlStringSerializer extends WriterBase<String> {

	/** Construct the serializer */
	public XmlStringSerializer() {
		super("xml");
	}

	/** {@inheritDoc} */
	@Override
	protected String serializeToString(String t) {
		// The String goes through XML serialization, so it becomes XML text rather than being
		// written verbatim.
		return XmlSerializationUtils.serializeToXML(t);
	}

	/** {@inheritDoc} */
	@Override
	protected String deserializeFromString(Class<String> type, String string) throws IOException, WebApplicationException {
		// The type is always String here, so the XML content is read back as a String value.
		return XmlSerializationUtils.deserializeFromXML(string, type);
	}
}
