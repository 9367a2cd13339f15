package com.melnevo.index.migration.connector;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.finding.AnalysisProfileXmlUtils;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for migrations of the connectors of one type in the XML form of a project configuration: each
 * {@link ConnectorConfiguration} element whose {@code type} is the given connector type is passed to
 * {@link #migrate(Document, Element)}. The options of a connector are stored as
 * {@code <entry><string>name</string><string>value</string></entry>} elements.
 */
public abstract class ConnectorMigrationBase implements IXmlMigration {

	/** Name of the element holding the type of a connector. */
	private static final String TYPE_ELEMENT = "type";

	/** Name of the element holding the options of a connector. */
	private static final String OPTIONS_ELEMENT = "options";

	/** The type of the migrated connectors, e.g. "Git". */
	private final String connectorType;

	/** Constructor. */
	protected ConnectorMigrationBase(String connectorType) {
		this.connectorType = connectorType;
	}

	/** Returns the type of the migrated connectors. */
	public String getConnectorType() {
		return connectorType;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		for (Element connector : XMLUtils
				.elementNodes(document.getElementsByTagName(ConnectorConfiguration.class.getName()))) {
			if (connectorType.equals(XMLUtils.getNamedChildContent(connector, TYPE_ELEMENT))) {
				migrate(document, connector);
			}
		}
	}

	/** Migrates one connector of the type. */
	public abstract void migrate(Document document, Element connectorElement) throws MigrationException;

	/**
	 * Returns the options element of the given connector element if the connector has the given type, else
	 * <code>null</code>.
	 */
	protected static Element getOptionsElement(Element connectorElement, String connectorType) {
		if (!connectorType.equals(XMLUtils.getNamedChildContent(connectorElement, TYPE_ELEMENT))) {
			return null;
		}
		return XMLUtils.getNamedChild(connectorElement, OPTIONS_ELEMENT);
	}

	/** Returns the option entry with the given name in the given options element, or <code>null</code>. */
	protected static Element getEntryElement(Element optionsElement, String optionName) {
		return AnalysisProfileXmlUtils.getEntryElement(optionsElement, optionName);
	}

	/** Returns the value of the given option entry (<code>null</code> if it has none). */
	protected static String getEntryValue(Element entryElement) {
		return AnalysisProfileXmlUtils.getEntryValue(entryElement);
	}

	/** Sets the value of the given option entry. */
	protected static void setEntryValue(Element entryElement, String value) {
		AnalysisProfileXmlUtils.setEntryValue(entryElement.getOwnerDocument(), entryElement, value);
	}
}
