/*
 * Converts entity objects to and from XML text with XmlSerializationUtils. WriterBase is
 * constructed with "xml", and its two overridden methods supply the string conversion.
 */
package org.solmerio.engine.service.api.writer;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.shared.XmlSerializationUtils;

/** Custom serializer for XML. */
@Provider
@Produces({ "application/*", "text/xml" })
@Consumes({ "application/*", "text/xml" })
public class XmlSerializer extends WriterBase<Object> {

	/** Constructor */
	public XmlSerializer() {
		super("xml");
	}

	/** {@inheritDoc} */
	@Override
	protected String serializeToString(Object t) {
		// The whole object is rendered into a single String before anything is written.
		return XmlSerializationUtils.serializeToXML(t);
	}

	/** {@inheritDoc} */
	@Override
	protected Object deserializeFromString(Class<Object> type, String string) throws IOException, WebApplicationException {
		// The target class comes in unchanged from the caller, so the XML is mapped onto exactly
		// that type.
		return XmlSerializationUtils.deserializeFromXML(string, type);
	}
}
