package org.solmerio.engine.index.dependencies.hana_view;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** SAX parser handler to record dependencies in HANA view models */
class HanaDependencyExtractionHandler extends DefaultHandler {

	/** XML attribute "columnObjectName" */
	private static final String XML_ATTRIBUTE_COLUMN_OBJECT_NAME = "columnObjectName";

	/** XML attribute "id" */
	private static final String XML_ATTRIBUTE_ID = "id";

	/** XML attribute "resourceUri" */
	private static final String XML_ATTRIBUTE_RESOURCE_URI = "resourceUri";

	/** XML attribute "schemaName" */
	private static final String XML_ATTRIBUTE_SCHEMA_NAME = "schemaName";

	/** XML attribute "type" */
	private static final String XML_ATTRIBUTE_TYPE = "type";

	/**
	 * Value of {@value #XML_ATTRIBUTE_TYPE} that indicates a table ID in
	 * {@value #XML_ATTRIBUTE_ID} in an element of type
	 * {@value #XML_ELEMENT_DATA_SOURCE} .
	 */
	private static final String SOURCE_OBJECT_TYPE_DATA_BASE_TABLE = "DATA_BASE_TABLE";

	/**
	 * Element "columnObject", indicated a table used by a data source with
	 * certain subtypes
	 */
	private static final String XML_ELEMENT_COLUMN_OBJECT = "columnObject";

	/** Element "DataSource", indicated the source used by a HANA object */
	private static final String XML_ELEMENT_DATA_SOURCE = "DataSource";

	/** Element "resourceUri" */
	private static final String XML_ELEMENT_RESOURCE_URI = "resourceUri";

	/**
	 * Element "targetVariable" (used by Calculation Views to indicate which
	 * columns are defined by other HANA models or procedures)
	 */
	private static final String XML_ELEMENT_TARGET_VARIABLE = "targetVariable";

	/**
	 * State to track whether some nested element is inside a
	 * {@value #XML_ELEMENT_DATA_SOURCE} tag.
	 */
	private boolean isInDataSoruceElement = false;

	/** The referenced resource URIs in the document. */
	private final Set<String> referencedResourceUris = new HashSet<>();

	/** The referenced tables IDs in the document. */
	private final Set<String> referencedTableIds = new HashSet<>();

	/** Text content of a "resourceUri" element. */
	private StringBuilder resourceUriText = null;

	/**
	 * Table name read from the document, possibly resolved with the
	 * "columnObjectName" of the "columnObject" referencing to a table. Added
	 * to {@link #referencedTableIds} and cleared at the end of a
	 * {@value #XML_ELEMENT_DATA_SOURCE}.
	 */
	private String tableName = null;

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Every DataSource sets the flag, but only DATA_BASE_TABLE ones start a table name. If
		// "id" is missing, tableName stays null and columnObject is ignored.
		if (XML_ELEMENT_DATA_SOURCE.equals(qName)) {
			if (SOURCE_OBJECT_TYPE_DATA_BASE_TABLE
					.equals(attributes.getValue(XML_ATTRIBUTE_TYPE))) {
				tableName = attributes.getValue(XML_ATTRIBUTE_ID);
			}
			isInDataSoruceElement = true;
		} else if (XML_ELEMENT_RESOURCE_URI.equals(qName)
				&& isInDataSoruceElement) {
			// Text may arrive in several characters() calls, so it is accumulated until the
			// element ends.
			resourceUriText = new StringBuilder();
		} else if (XML_ELEMENT_COLUMN_OBJECT.equals(qName)
				&& isInDataSourceTypeDataBaseTable()) {
			updateTableName(attributes.getValue(XML_ATTRIBUTE_SCHEMA_NAME),
					attributes.getValue(XML_ATTRIBUTE_COLUMN_OBJECT_NAME));
		} else if (XML_ELEMENT_TARGET_VARIABLE.equals(qName)) {
			// Target variables are recorded wherever they occur, not only inside a DataSource.
			String resourceUri = attributes.getValue(XML_ATTRIBUTE_RESOURCE_URI);
			if (resourceUri != null) {
				referencedResourceUris.add(resourceUri);
			}
		}
	}

	/**
	 * Returns true, if we are currently inside a "DataSource" element of type
	 * database table.
	 */
	private boolean isInDataSourceTypeDataBaseTable() {
		return tableName != null;
	}

	/** Updates the table name from the entry found in the document. */
	private void updateTableName(String schemaName, String columnObjectName) {
		if (StringUtils.isEmpty(columnObjectName)) {
			// An empty columnObjectName falls back to the DataSource id.
			columnObjectName = tableName;
		}
		// replace slashes for quoted tables
		tableName = columnObjectName.replaceFirst("^/(\\w+)/", "!$1!");
		if (tableName.contains("::") || StringUtils.isEmpty(schemaName)) {
			// not specifying schema is OK in these cases
			return;
		} else {
			// With schema "S" and column object "/X/T", the result is "S/!X!T".
			tableName = schemaName + "/" + tableName;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void characters(char[] ch, int start, int length) {
		// Characters are collected only while a resourceUri inside a DataSource is open.
		if (resourceUriText != null) {
			resourceUriText.append(ch, start, length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (XML_ELEMENT_RESOURCE_URI.contentEquals(qName)) {
			// only resource URIs inside a data source are recorded
			if (resourceUriText != null) {
				referencedResourceUris.add(resourceUriText.toString());
				resourceUriText = null;
			}
		} else if (XML_ELEMENT_DATA_SOURCE.equals(qName)) {
			isInDataSoruceElement = false;
			if (tableName != null) {
				// Each DataSource contributes at most one table ID. Duplicates collapse in the
				// set.
				referencedTableIds.add(tableName);
				tableName = null;
			}
		}
	}

	/** Returns all referenced resource URIs. */
	public Set<String> getReferencedResourceUris() {
		// Returns the live set, not a copy.
		return referencedResourceUris;
	}

	/** Returns all referenced table IDs. */
	public Set<String> getReferencedTableIds() {
		return referencedTableIds;
	}
}
