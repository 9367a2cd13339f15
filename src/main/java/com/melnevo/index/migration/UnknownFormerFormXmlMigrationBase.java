package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigrator;
import com.melnevo.core.migration.MigrationException;

import java.util.regex.Pattern;

/**
 * Base class for XML migration steps of analysis profiles whose former form (the elements the step rewrote) is no
 * longer known. A profile that contains nothing the step could have rewritten (nothing matching
 * {@link #getAffectedContentPattern()}) passes unchanged; any other profile is refused with a
 * {@link MigrationException} naming the version, as it can only be migrated by the release that wrote it.
 */
public abstract class UnknownFormerFormXmlMigrationBase implements IXmlMigrator {

	/** The version this step migrates to, for the message. */
	private final String version;

	/** Description of what the step migrates, for the message. */
	private final String subject;

	/** Constructor. */
	protected UnknownFormerFormXmlMigrationBase(String version, String subject) {
		this.version = version;
		this.subject = subject;
	}

	/** Returns the pattern finding content of the XML that the step would have to rewrite. */
	protected abstract Pattern getAffectedContentPattern();

	/** {@inheritDoc} */
	@Override
	public String migrate(String oldXmlData) throws MigrationException {
		if (!getAffectedContentPattern().matcher(oldXmlData).find()) {
			return oldXmlData;
		}
		throw new MigrationException("Cannot migrate to " + version + ": the former form of the " + subject
				+ " is not known to this version of Melnevo. Please migrate the data with the Melnevo release that"
				+ " introduced " + version + " first.");
	}
}
