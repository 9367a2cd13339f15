// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol;

import java.io.OutputStream;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.DownloadSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/** Client for TFS version control. */
public interface VersionControlClient {

	/** Returns the connection of this client. */
	TFSTeamProjectCollection getConnection();

	/** Returns the ID of the latest changeset. */
	int getLatestChangesetID();

	/** Returns one item set per item spec. */
	ItemSet[] getItems(ItemSpec[] itemSpecs, VersionSpec version, DeletedState deletedState, ItemType itemType,
			boolean includeDownloadInfo);

	/** Returns the items of all item specs. */
	Item[] getItems(ItemSpec[] itemSpecs, VersionSpec version, DeletedState deletedState, ItemType itemType);

	/** Returns the items of one item spec. */
	ItemSet getItems(ItemSpec itemSpec, VersionSpec version, DeletedState deletedState, ItemType itemType,
			GetItemsOptions options);

	/** Returns the items below a path. */
	ItemSet getItems(String path, VersionSpec version, RecursionType recursion, DeletedState deletedState,
			ItemType itemType, boolean includeDownloadInfo);

	/** Returns one item. */
	Item getItem(String path, VersionSpec version, DeletedState deletedState);

	/** Returns the changesets of the history of a path. */
	Changeset[] queryHistory(String path, VersionSpec version, int deletionId, RecursionType recursion, String user,
			VersionSpec versionFrom, VersionSpec versionTo, int maxCount, boolean includeFileDetails,
			boolean slotMode, boolean generateDownloadUrls, boolean sortAscending);

	/** Returns a changeset. */
	Changeset getChangeset(int changesetId, boolean includeChanges, boolean includeDownloadInfo,
			String[] changesetPropertyNames, String[] itemPropertyNames);

	/** Returns the changes of a changeset. */
	Change[] getChangesForChangeset(int changesetId, boolean includeDownloadInfo, int pageSize, ItemSpec lastItem,
			String[] itemPropertyNames, boolean includeMergeSourceInfo);

	/** Writes the content of a file to the stream. */
	void downloadFileToStream(DownloadSpec spec, OutputStream stream, boolean autoGunzip);
}