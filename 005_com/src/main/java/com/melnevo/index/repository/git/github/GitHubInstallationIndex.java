package com.melnevo.index.repository.git.github;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Index that tracks the installations performed for this GitHub app. */
@Index(name = GitHubInstallationIndex.NAME, options = {})
public class GitHubInstallationIndex extends IndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String NAME = "github-installations";

	/** Creates an index on the given store. */
	public GitHubInstallationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the installation id for the given organization or user, if an installation was performed. Otherwise
	 * returns an empty optional.
	 */
	public OptionalLong getInstallationForOrganization(String organizationOrUser) throws StorageException {
		// Keys are the organization or user names exactly as given; the lookup is case-sensitive.
		byte[] value = store.getWithString(organizationOrUser);
		if (value == null) {
			return OptionalLong.empty();
		}
		// Values are the installation id stored as bytes by addInstallations; the same conversion
		// pair must be used on both sides.
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/**
	 * Adds the given GitHub installation (by organization or user name) to the index.
	 */
	public void addInstallation(String organizationOrUser, long id) throws StorageException {
		addInstallations(PairList.from(organizationOrUser, id));
	}

	/**
	 * Adds the given GitHub installations (by organization or user name) to the index.
	 */
	public void addInstallations(PairList<String, Long> organizationOrUserToId)
			throws StorageException {
		// Putting an existing name overwrites its id, so re-adding updates an installation in
		// place.
		store.putWithStrings(organizationOrUserToId.mapSecond(ByteArrayUtils::longToByteArray));
	}

	/** Removes the given GitHub installation. */
	public void removeInstallation(String organizationOrUser) throws StorageException {
		store.removeWithString(organizationOrUser);
	}

	/**
	 * Returns the list of all installed organizations and users, i.e. the list of organizations and users the
	 * application was installed for and has not been uninstalled again.
	 */
	public List<String> listInstalledOrganizationsOrUsers() throws StorageException {
		// Every key in this index's store is an installed organization or user, so listing keys
		// gives the installations.
		return StorageUtils.listStringKeys(store);
	}
}
