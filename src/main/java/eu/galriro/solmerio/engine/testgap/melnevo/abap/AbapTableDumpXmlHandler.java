/*
 * Turns the SAX events of a table dump into a list of records, each mapping enum field constants
 * to element text; closing the record tag ends a record, and closing any other matched tag adds
 * one field.
 */
package eu.galriro.solmerio.engine.testgap.melnevo.abap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;

/**
 * Provides a SAX Handler for parsing XML Documents produced by dumping SAP
 * tables.
 */
public class AbapTableDumpXmlHandler<E extends Enum<E>> extends OfflineSaxHandlerBase {

	private final Class<E> enumClass;
	/**
	 * Cleared at every start tag, so it holds only the text seen since the latest opening tag.
	 */
	private final StringBuilder currentContent = new StringBuilder();

	private E currentElement = null;
	private final List<Map<E, String>> records = new ArrayList<>();
	private Map<E, String> currentRecord = new HashMap<>();
	private String recordTag;

	/**
	 * Constructor
	 */
	public AbapTableDumpXmlHandler(Class<E> enumClass, String recordTag) {
		this.enumClass = enumClass;
		this.recordTag = recordTag;
	}

	public List<Map<E, String>> getRecords() {
		return records;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Tag names are matched to the enum field names ignoring case
		currentElement = EnumUtils.valueOfIgnoreCase(enumClass, qName);
		currentContent.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text is kept only while a matched field element is open; any other text is dropped.
		if (currentElement != null) {
			currentContent.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Closing the record tag files the current map, even when it is empty, and starts a fresh
		// one.
		if (qName.equalsIgnoreCase(recordTag)) {
			records.add(currentRecord);
			currentRecord = new HashMap<>();
		} else if (currentElement != null) {
			// A field repeated within one record overwrites its earlier value.
			currentRecord.put(currentElement, currentContent.toString());
			currentElement = null;
		}
	}

}
