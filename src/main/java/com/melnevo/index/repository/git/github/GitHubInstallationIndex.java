package com.melnevo.index.repository.git.github;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Global index mapping a GitHub organization or user name to the id of its GitHub App
 * installation, stored as the long encoded to bytes.
 */
@Index(name = "github-installations", options = {})
public class GitHubInstallationIndex extends IndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String NAME = "github-installations";

	/** Constructor. */
	public GitHubInstallationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the installation Id for the given organization or user.
	 * 
	 * @throws StorageException If the installation id could not be read from the store.
	 */
	public OptionalLong getInstallationForOrganization(String organizationOrUser) throws StorageException {
		// A missing key comes back as null and yields an empty result, so callers can tell "no
		// installation" apart from a stored id.
		byte[] value = store.getWithString(organizationOrUser);
		if (value == null) {
			return OptionalLong.empty();
		}

		// The bytes must have been written by addInstallations, which encodes with the matching
		// longToByteArray.
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/**
	 * Store the given installation info
	 */
	public void addInstallation(String organizationOrUser, long id) throws StorageException {
		// A single pair goes through the batch path so both use the same byte encoding.
		addInstallations(PairList.from(organizationOrUser, id));
	}

	/**
	 * Store the given installation info
	 */
	public void addInstallations(PairList<String, Long> organizationOrUserToId) throws StorageException {
		// Writing an existing organization or user again replaces its previous installation id.
		store.putWithStrings(organizationOrUserToId.mapSecond(ByteArrayUtils::longToByteArray));
	}

	/**
	 * Removes the installation info for the given organization or user
	 */
	public void removeInstallation(String organizationOrUser) throws StorageException {
		store.removeWithString(organizationOrUser);
	}

	/**
	 * Lists the GitHub organizations and users for which a GitHub App installation exists.
	 */
	public List<String> listInstalledOrganizationsOrUsers() throws StorageException {
		// Keys are the organization or user names; the stored ids are not read here.
		return StorageUtils.listStringKeys(store);
	}

}
