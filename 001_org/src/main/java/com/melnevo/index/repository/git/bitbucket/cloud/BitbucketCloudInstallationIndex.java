package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for keeping track of Bitbucket Installations.
 */
@Index(name = BitbucketCloudInstallationIndex.NAME)
public class BitbucketCloudInstallationIndex extends IndexBase implements IGlobalIndex {

	/** Index name. */
	public static final String NAME = "bitbucket-installations";

	/** Prefix when generating a index-key to the given username */
	private static final String USERNAME_KEY_PREFIX = "app-installation-username:";

	/** Prefix when generating a index-key to the given client key */
	private static final String CLIENT_KEY_PREFIX = "app-installation-client-key:";

	/** Do not call from outside, use {@link #NAME} instead. */
	public BitbucketCloudInstallationIndex(IStore store) {
		super(store);
	}

	/** Adds a new Bitbucket installation, stored under both its username and its client key. */
	public void addInstallation(BitbucketInstallation installation) throws StorageException {
		// The installation is written twice, once per key, so either lookup finds it; the two
		// entries are separate values, and an update must rewrite both to keep them alike.
		addInstallations(PairList.from(generateUsernameIndexKey(installation.getInstallationUsername()), installation));
		// Throws if the principal is null, because the username key is built from it first;
		// nothing is written then.
		addInstallations(PairList.from(generateClientKeyIndexKey(installation.getClientKey()), installation));
	}

	private void addInstallations(PairList<String, BitbucketInstallation> keyToInstallation) throws StorageException {
		store.putWithStrings(keyToInstallation.mapSecond(StorageUtils::serialize));
	}

	/** Removes the given Bitbucket installation. */
	public void removeInstallation(BitbucketInstallation installation) throws StorageException {
		// Both keys are derived from the given installation, so it must carry the same username
		// and client key as when stored, or the old entries stay behind.
		store.removeWithString(generateUsernameIndexKey(installation.getInstallationUsername()));
		store.removeWithString(generateClientKeyIndexKey(installation.getClientKey()));
	}

	/**
	 * Returns the {@link BitbucketInstallation} for a given installationTeamOrUser.
	 */
	public Optional<BitbucketInstallation> getBitbucketInstallationForTeamOrUsername(String installationTeamOrUsername)
			throws StorageException {
		return getBitbucketInstallationForKey(generateUsernameIndexKey(installationTeamOrUsername));
	}

	/**
	 * Returns the {@link BitbucketInstallation} for a given clientKey.
	 */
	public Optional<BitbucketInstallation> getBitbucketInstallationForClientKey(String clientKey)
			throws StorageException {
		return getBitbucketInstallationForKey(generateClientKeyIndexKey(clientKey));
	}

	private Optional<BitbucketInstallation> getBitbucketInstallationForKey(String key) throws StorageException {
		// A null result means no entry exists under this key, which maps to an empty Optional
		// instead of an error.
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}

		// The stored bytes are Java-serialized, so changing the fields of the installation classes
		// without care can make old entries unreadable.
		return Optional.of(StorageUtils.deserialize(value));
	}

	/**
	 * Generates an index key which contains the installation username to get the installation information.
	 */
	public String generateUsernameIndexKey(String username) {
		// The prefix keeps usernames and client keys in separate key spaces, so a username equal
		// to some client key never collides with it.
		return USERNAME_KEY_PREFIX + username;
	}

	/**
	 * Generates an index key which contains a installation clientKey to get the installation information.
	 */
	public String generateClientKeyIndexKey(String installationClientKey) {
		return CLIENT_KEY_PREFIX + installationClientKey;
	}

	/** Installation data of the Bitbucket Cloud app. */
	public static class BitbucketInstallation implements Serializable {

		/**
		 * Fixed serial version; it must stay in step with the persisted bytes read back in
		 * getBitbucketInstallationForKey.
		 */
		private static final long serialVersionUID = 1L;

		@JsonProperty("clientKey")
		private String clientKey;

		@JsonProperty("sharedSecret")
		private String sharedSecret;

		@JsonProperty("principal")
		private Principal principal;

		public String getClientKey() {
			return clientKey;
		}

		public String getSharedSecret() {
			return sharedSecret;
		}

		/**
		 * Throws a NullPointerException when the descriptor had no principal.
		 */
		public String getInstallationUsername() {
			return principal.getUsername();
		}
	}

	/**
	 * Sub Object of {@link BitbucketInstallation}. Used to get principal information from the descriptor
	 */
	private static class Principal implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("username")
		private String username;

		public String getUsername() {
			return username;
		}
	}

}
