/*
 * Global index that persists ExternalCredentials by serialization, keyed by their credentialsName;
 * the annotation requests compressed, encrypted and backed-up storage. Lookup by name also serves
 * the provider interface.
 */
package org.solmerio.engine.index.accounts;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** {@link Index} for external credentials. */
@Index(name = ExternalCredentialsIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class ExternalCredentialsIndex extends
		SerializationBasedValueIndexBase<ExternalCredentials> implements
		IGlobalIndex, IExternalCredentialsProvider {

	/** Index name. */
	public static final String INDEX_NAME = "external-credentials";

	/** Constructor. */
	public ExternalCredentialsIndex(IStore store) {
		super(store);
	}

	/** Saves external credentials in the index. */
	public void setExternalCredentials(ExternalCredentials externalCredentials)
			throws StorageException {
		// The key comes from the object itself, so lookup and deletion must use the same name.
		setValue(externalCredentials.credentialsName, externalCredentials);
	}

	/** {@inheritDoc} */
	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName)
			throws StorageException {
		return getValue(credentialsName);
	}

	/** Deletes external credentials from the index. */
	public void deleteExternalCredentials(
			ExternalCredentials externalCredentials) throws StorageException {
		// Only the name of the argument matters; its other fields are not compared.
		removeValue(externalCredentials.credentialsName);
	}

	/** Returns all external credentials in the index */
	public List<ExternalCredentials> getAllExternalCredentials()
			throws StorageException {
		// Each entry pairs a key with its value; only the values are kept, and each still carries
		// its name in credentialsName.
		return getAllEntries().extractSecondList();
	}
}
