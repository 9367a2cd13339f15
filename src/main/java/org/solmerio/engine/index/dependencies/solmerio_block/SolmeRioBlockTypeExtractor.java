package org.solmerio.engine.index.dependencies.solmerio_block;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Extracts types in SolmeRio XML blocks */
public class SolmeRioBlockTypeExtractor implements ITypeExtractor {

	/** Prefix for all SolmeRio blocks */
	public static final String BLOCK_TYPE_PREFIX = "BLOCK:";

	/** {@inheritDoc} */
	@Override
	public List<String> extractTypes(String uniformPath, String content) throws SolmeRioException {
		try {
			BlockExtractingHandler handler = new BlockExtractingHandler();
			XMLUtils.parseSAX(new InputSource(new StringReader(content)), handler);

			String block = handler.getBlock();

			if (block == null) {
				// A file without a block-spec element yields no type and is treated as an error
				// rather than an empty result.
				throw new SolmeRioException("No block spec found in: " + uniformPath);
			}

			return Collections.singletonList(BLOCK_TYPE_PREFIX + block);
		} catch (SAXException | IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Simple handler that is able to extract the block. */
	static class BlockExtractingHandler extends DefaultHandler {

		/** The block name */
		private String block;

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			if (qName.equals("block-spec")) {
				// If several block-spec elements appear, the last one wins.
				block = attributes.getValue("name");
			}
		}

		/** Return the collected block name (may be null!) */
		public String getBlock() {
			return block;
		}
	}
}
