package com.melnevo.index.repository.git.bitbucket.cloud;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The index maintaining connections to all Bitbucket Cloud installations. There are two entries for each
 * installation. One keyed to the workspace or user name and one keyed to the client key. The index is based on
 * {@link IGlobalIndex} as it holds material relevant for all projects, i.e. it is a server global resource.
 */
@Index(name = BitbucketCloudInstallationIndex.NAME, options = {})
public class BitbucketCloudInstallationIndex extends IndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String NAME = "bitbucket-installations";

	/** The key prefix for the installation workspace or user name. */
	public static final String USERNAME_KEY_PREFIX = "app-installation-username:";

	/** The key prefix for the installation client key. */
	public static final String CLIENT_KEY_PREFIX = "app-installation-client-key:";

	/** Creates a new index based on the used store. */
	public BitbucketCloudInstallationIndex(IStore store) {
		super(store);
	}

	/** Adds a new Bitbucket Cloud installation to this index. */
	public void addInstallation(BitbucketInstallation installation) throws StorageException {
		// Each installation is stored twice, under a user name key and a client key, so it can be
		// found by either; both writes are separate, so a failure between them leaves one key
		// only.
		addInstallations(PairList.from(generateUsernameIndexKey(installation.getInstallationUsername()), installation));
		addInstallations(PairList.from(generateClientKeyIndexKey(installation.getClientKey()), installation));
	}

	/** Stores the given Bitbucket Cloud installations under their respective keys. */
	private void addInstallations(PairList<String, BitbucketInstallation> keyToInstallation) throws StorageException {
		// Installations are stored in serialized form, so changing these classes must keep
		// serialVersionUID compatible with stored data.
		store.putWithStrings(keyToInstallation.mapSecond(installation -> StorageUtils.serialize(installation)));
	}

	/** Removes a Bitbucket Cloud installation record from this index. */
	public void removeInstallation(BitbucketInstallation installation) throws StorageException {
		// Removal uses the installation's current values; if they differ from the stored ones, the
		// old keys remain.
		store.removeWithString(generateUsernameIndexKey(installation.getInstallationUsername()));
		store.removeWithString(generateClientKeyIndexKey(installation.getClientKey()));
	}

	/** Returns the Bitbucket Cloud installation for a given installation team or user name. */
	public Optional<BitbucketInstallation> getBitbucketInstallationForTeamOrUsername(String installationTeamOrUsername)
			throws StorageException {
		return getBitbucketInstallationForKey(generateUsernameIndexKey(installationTeamOrUsername));
	}

	/** Returns the Bitbucket Cloud installation for a given installation client key. */
	public Optional<BitbucketInstallation> getBitbucketInstallationForClientKey(String clientKey)
			throws StorageException {
		return getBitbucketInstallationForKey(generateClientKeyIndexKey(clientKey));
	}

	/** Returns the Bitbucket Cloud installation for a given key. */
	private Optional<BitbucketInstallation> getBitbucketInstallationForKey(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		// A missing key yields empty rather than an exception.
		if (value == null) {
			return Optional.empty();
		}

		return Optional.of(StorageUtils.deserialize(value));
	}

	/** Generates the workspace or user name lookup index key for installations. */
	public String generateUsernameIndexKey(String username) {
		// The prefixes keep user name and client key entries apart even when a user name equals a
		// client key.
		return USERNAME_KEY_PREFIX + username;
	}

	/** Generates the client key lookup index key for installations. */
	public String generateClientKeyIndexKey(String installationClientKey) {
		return CLIENT_KEY_PREFIX + installationClientKey;
	}

	/**
	 * Represents a concise model of the Bitbucket Cloud Connect installation's principal object. It is stored in
	 * serialized form as part of the installation.
	 */
	private static class Principal implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The workspace or user name. */
		private String username;

		public String getUsername() {
			return username;
		}

	}

	/**
	 * Contains Bitbucket Cloud-specific connection information to access its API for reading and writing.
	 */
	public static class BitbucketInstallation implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The client key of the installation. */
		private String clientKey;

		/** The shared secret of the installation. */
		private String sharedSecret;

		/** The principal of the installation, i.e. its workspace or user. */
		private Principal principal;

		public String getClientKey() {
			return clientKey;
		}

		public String getSharedSecret() {
			return sharedSecret;
		}

		public String getInstallationUsername() {
			// Fails if the installation was deserialized without a principal.
			return principal.getUsername();
		}

	}

}
