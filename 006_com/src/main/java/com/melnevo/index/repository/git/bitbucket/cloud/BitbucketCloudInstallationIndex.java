/*
 * Stores Bitbucket app installations in a global, backed-up key-value index, writing each
 * serialized installation twice: once under a username-prefixed key and once under a
 * client-key-prefixed key. A lookup by either key reads one entry and deserializes it. Listing
 * scans only the username prefix, so each installation appears once. Removal deletes both keys, so
 * add and remove need an installation whose username and client key have not changed between the
 * calls.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Contains all clients with installed applications. Installations are stored under a username key and a client key.
 */
@Index(name = BitbucketCloudInstallationIndex.NAME, options = EStorageOption.BACKUP)
public class BitbucketCloudInstallationIndex extends IndexBase implements IGlobalIndex {

	/** Name of index */
	public static final String NAME = "bitbucket-installations";

	/**
	 * Prefix of the key used for lookups by username; getAllInstallations also scans this prefix.
	 */
	private static final String USERNAME_KEY_PREFIX = "app-installation-username:";

	/**
	 * Prefix of the second key stored per installation, used for lookups by client key.
	 */
	private static final String CLIENT_KEY_PREFIX = "app-installation-client-key:";

	/** Constructor for index */
	public BitbucketCloudInstallationIndex(IStore store) {
		super(store);
	}

	/** Get all registered installations */
	public List<BitbucketInstallation> getAllInstallations() throws StorageException {
		List<BitbucketInstallation> result = new ArrayList<BitbucketInstallation>();
		// Scanning only the username prefix keeps each installation from being returned twice,
		// because the client-key entries hold the same object.
		PairList<byte[], byte[]> pairs = store.getEntriesStartingWith(USERNAME_KEY_PREFIX);
		for (Pair<byte[], byte[]> pair : pairs) {
			result.add(StorageUtils.deserialize(pair.getSecond()));
		}
		return result;
	}

	/** Adds installation to index */
	public void addInstallation(BitbucketInstallation installation) throws StorageException {
		// These are two separate writes: an installation with username "u" and client key "k" ends
		// up under "app-installation-username:u" and "app-installation-client-key:k".
		addInstallations(PairList.from(generateUsernameIndexKey(installation.getInstallationUsername()), installation));
		addInstallations(PairList.from(generateClientKeyIndexKey(installation.getClientKey()), installation));
	}

	private void addInstallations(PairList<String, BitbucketInstallation> keyToInstallation) throws StorageException {
		store.putWithStrings(keyToInstallation.mapSecond(StorageUtils::serialize));
	}

	/** Removes installation from Index */
	public void removeInstallation(BitbucketInstallation installation) throws StorageException {
		// Both keys are rebuilt from the passed installation, so entries stored under a different
		// username or client key stay in place.
		store.removeWithString(generateUsernameIndexKey(installation.getInstallationUsername()));
		store.removeWithString(generateClientKeyIndexKey(installation.getClientKey()));
	}

	/** Get registered installation for username. */
	public Optional<BitbucketInstallation> getBitbucketInstallationForTeamOrUsername(String installationTeamOrUsername)
			throws StorageException {
		return getBitbucketInstallationForKey(generateUsernameIndexKey(installationTeamOrUsername));
	}

	/** Get registered installation for clientKey */
	public Optional<BitbucketInstallation> getBitbucketInstallationForClientKey(String clientKey)
			throws StorageException {
		return getBitbucketInstallationForKey(generateClientKeyIndexKey(clientKey));
	}

	private Optional<BitbucketInstallation> getBitbucketInstallationForKey(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		// A missing key yields an empty Optional rather than an exception.
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(StorageUtils.deserialize(value));
	}

	private static String generateUsernameIndexKey(String username) {
		return USERNAME_KEY_PREFIX + username;
	}

	private static String generateClientKeyIndexKey(String installationClientKey) {
		return CLIENT_KEY_PREFIX + installationClientKey;
	}

	/** Bitbucket installation of a single workspace */
	public static class BitbucketInstallation implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The JSON names let an installation be filled from a JSON payload; only clientKey,
		 * sharedSecret and principal are mapped.
		 */
		@JsonProperty("clientKey")
		private String clientKey;

		/**
		 * This value may be null, and its getter keeps it nullable.
		 */
		@JsonProperty("sharedSecret")
		private @Nullable String sharedSecret;

		@JsonProperty("principal")
		private Principal principal;

		/** Constructor for deserialization using reflection */
		public BitbucketInstallation() {
			// nothing to do here
		}

		/**
		 * Builds an installation without JSON; the given username becomes the principal's uuid,
		 * which getInstallationUsername later returns.
		 */
		BitbucketInstallation(String username, String clientKey, String sharedSecret) {
			this.principal = new Principal();
			this.principal.uuid = username;
			this.clientKey = clientKey;
			this.sharedSecret = sharedSecret;
		}

		public String getClientKey() {
			return clientKey;
		}

		public @Nullable String getSharedSecret() {
			return sharedSecret;
		}

		public String getInstallationUsername() {
			return principal.getUsername();
		}

	}

	/** Principal of an installation; only the "uuid" is kept */
	private static class Principal implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("uuid")
		private String uuid;

		/**
		 * The username reported for an installation is this uuid value.
		 */
		public String getUsername() {
			return uuid;
		}
	}
}
