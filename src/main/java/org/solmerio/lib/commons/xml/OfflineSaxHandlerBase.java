package org.solmerio.lib.commons.xml;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class of SAX handlers that never load external entities or DTDs: every
 * external entity resolves to empty content, so parsing works offline.
 */
public abstract class OfflineSaxHandlerBase extends DefaultHandler {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
