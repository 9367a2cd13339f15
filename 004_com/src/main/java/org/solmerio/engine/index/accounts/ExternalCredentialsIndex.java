package org.solmerio.engine.index.accounts;

import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of all stored external credentials. The corresponding index files are stored encrypted.
 */
@Index(name = ExternalCredentialsIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class ExternalCredentialsIndex extends SerializationBasedValueIndexBase<ExternalCredentials>
		implements IGlobalIndex, IExternalCredentialsProvider {

	/** Storage key for using this index */
	public static final String INDEX_NAME = "external-credentials";

	/** Constructor */
	public ExternalCredentialsIndex(IStore store) {
		super(store);
	}

	/** Adds the given external credential to the storage (potentially overriding already existing instances). */
	public void setExternalCredentials(ExternalCredentials externalCredentials) throws StorageException {
		// Entries are keyed by credentialsName alone, so storing a second instance with an
		// existing name replaces the first rather than adding another entry.
		setValue(externalCredentials.credentialsName, externalCredentials);
	}

	/** Returns the external credentials for the given name */
	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		// Lookup is by name only; the same key setExternalCredentials stores under.
		return getValue(credentialsName);
	}

	/** Deletes the given external credential if it exists. */
	public void deleteExternalCredentials(ExternalCredentials externalCredentials) throws StorageException {
		// Only the name of the passed instance is used to find the entry, so any instance carrying
		// that name deletes the stored one, even if its other fields differ.
		removeValue(externalCredentials.credentialsName);
	}

	/** Returns all known external credentials. */
	public List<ExternalCredentials> getAllExternalCredentials() throws StorageException {
		// Returns only the values of the stored name/value pairs; the names are still available
		// from each entry's credentialsName.
		return getAllEntries().extractSecondList();
	}

}
