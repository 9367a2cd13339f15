package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.finding.AnalysisProfileXmlUtils;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migration of the Simulink metrics settings of analysis profiles (to version 32). Their former form is no longer
 * known, so profiles that analyze Simulink models are refused with a {@link MigrationException}; all others pass
 * unchanged.
 */
public class MigrateVersion30SimulinkMetrics implements IXmlMigration {

	/** Name of the element listing the languages of the profile. */
	private static final String LANGUAGES_ELEMENT = "languages";

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		Element languages = XMLUtils.getNamedChild(AnalysisProfileXmlUtils.getProfileElement(document),
				LANGUAGES_ELEMENT);
		if (languages != null && languages.getTextContent().contains("SIMULINK")) {
			throw new MigrationException("Cannot migrate to analysis profile version 32: the former form of the"
					+ " Simulink metrics settings is not known to this version of Melnevo. Please migrate the data with"
					+ " the Melnevo release that introduced this version first.");
		}
	}
}
