package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;
import com.melnevo.index.migration.finding.AnalysisProfileXmlUtils;

import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migrates the authentication mode of the REST client of the connectors of one type (project configuration version
 * 6): connectors without the option "Authentication Mode" get the default mode
 * {@link ERestClientAuthenticationMode#BASIC}; a set mode is normalized to the name of its
 * {@link ERestClientAuthenticationMode}. A value that names no mode cannot be migrated and is refused.
 */
public class ProjectVersion6RestClientAuthenticationModeMigrator extends ConnectorMigrationBase {

	/** Name of the option holding the authentication mode. */
	private static final String AUTHENTICATION_MODE_OPTION = "Authentication Mode";

	/** Constructor. */
	public ProjectVersion6RestClientAuthenticationModeMigrator(String connectorType) {
		super(connectorType);
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = AnalysisProfileXmlUtils.getOrCreateOptionsElement(document, connectorElement);
		Element entry = getEntryElement(optionsElement, AUTHENTICATION_MODE_OPTION);
		if (entry == null) {
			AnalysisProfileXmlUtils.addOptionIfAbsent(document, connectorElement, AUTHENTICATION_MODE_OPTION,
					ERestClientAuthenticationMode.BASIC.name());
			return;
		}
		String value = getEntryValue(entry);
		if (value == null || value.isBlank()) {
			setEntryValue(entry, ERestClientAuthenticationMode.BASIC.name());
			return;
		}
		try {
			setEntryValue(entry, ERestClientAuthenticationMode.fromId(value.trim()).name());
		} catch (IllegalArgumentException e) {
			throw new MigrationException("Cannot migrate to project configuration version 6: the authentication mode '"
					+ value + "' of a " + getConnectorType() + " connector is not known to this version of Melnevo.", e);
		}
	}
}
