package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import java.util.Locale;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migration of the review analysis groups of analysis profiles (to version 51). Their former layout is no longer
 * known, so profiles that contain an analysis group about reviews are refused with a {@link MigrationException}; all
 * others pass unchanged.
 */
public class MigrationVersion49ReviewAnalysisGroups implements IXmlMigration {

	/** Name of the element holding the name of a group. */
	private static final String NAME_ELEMENT = "name";

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		for (Element group : XMLUtils.elementNodes(document.getElementsByTagName(AnalysisGroup.class.getName()))) {
			String name = XMLUtils.getNamedChildContent(group, NAME_ELEMENT);
			if (name != null && name.toLowerCase(Locale.ROOT).contains("review")) {
				throw new MigrationException("Cannot migrate to analysis profile version 51: the former layout of the"
						+ " review analysis group '" + name + "' is not known to this version of Melnevo. Please migrate"
						+ " the data with the Melnevo release that introduced this version first.");
			}
		}
	}
}
