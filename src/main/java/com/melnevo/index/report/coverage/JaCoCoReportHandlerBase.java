package com.melnevo.index.report.coverage;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for SAX handlers of JaCoCo XML reports. JaCoCo reports declare the document type
 * <code>report.dtd</code>, which is not available when reading an uploaded report; it is resolved
 * to an empty document instead of being loaded.
 */
public abstract class JaCoCoReportHandlerBase extends DefaultHandler {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
